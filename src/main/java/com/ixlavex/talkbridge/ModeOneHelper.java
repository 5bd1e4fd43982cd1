package com.ixlavex.talkbridge;

/**
 * Ads of its mode: an interstitial only.
 */
public class ModeOneHelper extends ModeHelper {
    ModeOneHelper(MainActivity activity) {
        // No banner, so onNetworkRestored and onOrientationChanged do nothing in this mode.
        super(activity, false, true);
    }
}
