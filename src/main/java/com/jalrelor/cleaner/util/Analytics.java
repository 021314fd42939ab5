/*
 * Static wrapper around FirebaseAnalytics: init stores one instance taken from the application
 * Context, and logEvent logs each event locally and then sends it with a single string parameter.
 * init must run before any logEvent, since sendEvent uses the stored instance directly.
 */
package com.jalrelor.cleaner.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    private static final String TAG = "c";

    public static void init(Context context) {
        if(FirebaseHolder.instance == null) {
            FirebaseHolder.instance = FirebaseAnalytics.getInstance(context.getApplicationContext());
        }
    }

    public static void logEventInt(String eventName, int info) {
        logEvent(eventName, String.valueOf(info));
    }

    private static void sendEvent(String eventName, Bundle bundle) {
        FirebaseHolder.instance.logEvent(eventName, bundle);
    }

    public static void logEvent(String eventName, String info) {
        Log.d(TAG, "<logEvent> event: " + eventName + " params: " + info);
        Bundle bundle = new Bundle();
        // The info text serves as both the parameter name and its value.
        bundle.putString(info, info);
        sendEvent(eventName, bundle);
    }

    private static class FirebaseHolder {
        private static FirebaseAnalytics instance;
    }
}
