/*
 * Sets up process-wide services when the application starts, before any activity runs: crash
 * reporting first, then the shared LibraryHelper and the analytics tracker.
 */
package com.mibevex.pocketlibrary.application;

import android.app.Application;

import com.mibevex.pocketlibrary.analytics.AnalyticsTracker;
import com.mibevex.pocketlibrary.storage.LibraryHelper;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class PocketLibraryApplication extends Application {
    
    @Override
    public void onCreate() {
        super.onCreate();

        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();

        Fabric.with(this, new Crashlytics.Builder().core(core).build());

        // LibraryHelper receives the application context before its other calls here.
        LibraryHelper.getInstance().setContext(this);
        LibraryHelper.getInstance().setDefaultSearchProvider();
        LibraryHelper.getInstance().clearTempFiles(); // delete leftover temporary files
        // Initialised here so activities can call logScreenView from their first onCreate.
        AnalyticsTracker.getInstance().init(this);
        LibraryHelper.getInstance().initImageLoader();
    }
}
