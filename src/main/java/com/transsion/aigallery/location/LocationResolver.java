package com.transsion.aigallery.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.widget.TextView;

import com.transsion.aigallery.arch.task.TaskExecutor;
import com.transsion.aigallery.data.MediaItem;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns a picture's coordinates into a place name with the platform Geocoder. The lookup runs off
 * the main thread; the name comes back through the Callback on the main thread.
 */
public class LocationResolver {

    public interface Callback {
        void updateLocation(String name, TextView view, MediaItem item);
    }

    private final Context context;
    private Geocoder geocoder;

    public LocationResolver(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    /** Follows the current language, so names come in the locale the user now has. */
    public void reset() {
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    /** Rounds to 4 decimals (about 11 m). */
    public Double normalizeCoordinate(double coordinate) {
        return Math.round(coordinate * 10000d) / 10000d;
    }

    public void resolveAddress(double[] latLon, Callback cb, TextView view, MediaItem item) {
        final Geocoder coder = geocoder;
        TaskExecutor.execute(new TaskExecutor.Task<String>() {
            @Override
            public String doInBackground() {
                try {
                    List<Address> addresses = coder.getFromLocation(latLon[0], latLon[1], 1);
                    return addresses == null || addresses.isEmpty() ? null : placeName(addresses.get(0));
                } catch (IOException | IllegalArgumentException e) {
                    Log.w("AiGallery/LocationResolver", "<resolveAddress> " + e);
                    return null;
                }
            }

            @Override
            public void onPostExecute(String name) {
                if (name != null) {
                    cb.updateLocation(name, view, item);
                }
            }
        });
    }

    private static String placeName(Address address) {
        if (address.getLocality() != null) return address.getLocality();
        if (address.getSubAdminArea() != null) return address.getSubAdminArea();
        if (address.getAdminArea() != null) return address.getAdminArea();
        return address.getCountryName();
    }
}
