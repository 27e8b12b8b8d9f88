// Stand-in for Crashlytics core (com.crashlytics.android.core, not served here): does nothing.
package com.crashlytics.android.core;

/**
 * Inert crash reporting core; its settings are ignored.
 */
public class CrashlyticsCore {
    public static class Builder {
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
