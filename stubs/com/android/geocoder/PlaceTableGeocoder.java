package com.android.geocoder;

import android.location.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the geocoding server behind android.location.Geocoder (a network service that
 * cannot be had here): names the nearest place of a small table to the coordinates asked.
 * Under Robolectric a test shadow of Geocoder hands its reverse lookups to this class.
 */
public class PlaceTableGeocoder {

    private static final Object[][] PLACES = {
            {"Paris", "France", 48.8566, 2.3522},
            {"London", "United Kingdom", 51.5074, -0.1278},
            {"New York", "United States", 40.7128, -74.0060},
            {"Tokyo", "Japan", 35.6762, 139.6503},
            {"Sydney", "Australia", -33.8688, 151.2093},
            {"Nairobi", "Kenya", -1.2921, 36.8219},
            {"Lagos", "Nigeria", 6.5244, 3.3792},
            {"Cairo", "Egypt", 30.0444, 31.2357},
            {"Mumbai", "India", 19.0760, 72.8777},
            {"Sao Paulo", "Brazil", -23.5505, -46.6333},
    };

    /** The nearest place first, then the next ones, up to maxResults. */
    public static List<Address> getFromLocation(double latitude, double longitude, int maxResults, Locale locale) {
        List<Object[]> sorted = new ArrayList<>();
        for (Object[] place : PLACES) sorted.add(place);
        sorted.sort((a, b) -> Double.compare(distance(latitude, longitude, a), distance(latitude, longitude, b)));
        List<Address> result = new ArrayList<>();
        for (Object[] place : sorted.subList(0, Math.min(maxResults, sorted.size()))) {
            Address address = new Address(locale);
            address.setLocality((String) place[0]);
            address.setCountryName((String) place[1]);
            address.setLatitude((Double) place[2]);
            address.setLongitude((Double) place[3]);
            result.add(address);
        }
        return result;
    }

    /** Great-circle distance in radians. */
    private static double distance(double lat, double lon, Object[] place) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians((Double) place[2]);
        double dl = Math.toRadians((Double) place[3] - lon);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
