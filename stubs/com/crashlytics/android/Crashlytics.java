// Stand-in for Crashlytics (com.crashlytics.android, not served here): does nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

/**
 * Inert crash reporting kit handed to Fabric.with.
 */
public class Crashlytics {
    public static class Builder {
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
