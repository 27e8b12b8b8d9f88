// Stand-in for the Fabric SDK (io.fabric.sdk.android, not served here): crash reporting is off.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts nothing: there is no crash reporting service behind this stand-in.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
