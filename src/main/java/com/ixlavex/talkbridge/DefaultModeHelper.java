package com.ixlavex.talkbridge;

/**
 * Ads of its mode: a banner only.
 */
public class DefaultModeHelper extends ModeHelper {
    DefaultModeHelper(MainActivity activity) {
        // Interstitial stays null, so applyDisconnect never shows anything.
        super(activity, true, false);
    }
}
