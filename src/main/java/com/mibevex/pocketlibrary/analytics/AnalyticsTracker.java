package com.mibevex.pocketlibrary.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Records usage events and screen views in the Android log. No analytics service is used.
 */
public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";
    private static AnalyticsTracker instance;

    private AnalyticsTracker() {
        // private to prevent instantiating
    }

    /**
     * Singleton getter
     * @return A reference to this class
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }

        return instance;
    }

    /**
     * Start tracking for the application
     * @param context A reference to the application context object
     */
    public void init(Context context) {
        Log.i(TAG, "Tracking started for " + context.getPackageName());
    }

    /**
     * Log a usage event
     * @param name Name of the event
     * @param params Values that describe the event, or null
     */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "Event: " + name + (params == null ? "" : " " + params));
    }

    /**
     * Log that a screen was shown
     * @param screenName Name of the screen
     */
    public void logScreenView(String screenName) {
        Log.i(TAG, "Screen: " + screenName);
    }
}
