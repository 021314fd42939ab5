/*
 * Replaces Geocoder under Robolectric so reverse lookups are answered by PlaceTableGeocoder, using
 * the locale given when the Geocoder was built.
 */
package com.transsion.aigallery.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.android.geocoder.PlaceTableGeocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Locale;

/** Hands Geocoder's reverse lookups under Robolectric to the place-table stand-in in stubs/. */
@Implements(Geocoder.class)
public class ShadowPlaceGeocoder {
    private Locale locale;

    /**
     * Robolectric runs this in place of the (Context, Locale) constructor, keeping the locale for
     * lookups.
     */
    @Implementation
    protected void __constructor__(Context context, Locale locale) {
        this.locale = locale;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Passes the stored locale along with the query.
        return PlaceTableGeocoder.getFromLocation(latitude, longitude, maxResults, locale);
    }
}
