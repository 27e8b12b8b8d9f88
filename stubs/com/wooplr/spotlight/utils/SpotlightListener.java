// Stand-in for the Spotlight library's listener (com.wooplr:Spotlight, not served here).
package com.wooplr.spotlight.utils;

/**
 * Told when the user dismisses a coach mark.
 */
public interface SpotlightListener {
    void onUserClicked(String usageId);
}
