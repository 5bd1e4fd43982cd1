/*
 * Stand-in for the ad SDK's listener (AdMob's name). Ads are a service that is not rebuilt here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
