package com.ixlavex.talkbridge;

/**
 * Ads of its mode: a banner and an interstitial.
 */
public class ModeTwoHelper extends ModeHelper {
    ModeTwoHelper(MainActivity activity) {
        // Reloads from network or orientation rebuild only the banner.
        super(activity, true, true);
    }
}
