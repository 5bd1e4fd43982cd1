package com.ixlavex.talkbridge;

import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Native ads: a banner under the content and an interstitial after a disconnect. Each mode shows
 * one or both of them.
 */
public abstract class ModeHelper {
    protected MainActivity activity;
    protected AppPreferences preferences;
    protected boolean bannerEnabled;
    protected boolean interstitialEnabled;
    protected AdView banner = null;
    protected InterstitialAd interstitial = null;
    protected boolean talking = false;
    /**
     * 0 means none shown yet or forgotten, so the wait check passes.
     */
    protected long lastInterstitialTime = 0;

    ModeHelper(MainActivity activity, boolean bannerEnabled, boolean interstitialEnabled) {
        this.activity = activity;
        this.bannerEnabled = bannerEnabled;
        this.interstitialEnabled = interstitialEnabled;
        preferences = activity.contentHelper;
    }

    /**
     * Puts up the banner with the unit for the current orientation, replacing an old one. The
     * interstitial is made only on the first call, not on a reload.
     */
    public void init(boolean reload) {
        if ( bannerEnabled ) {
            // Removing first means reloads never stack two banners.
            removeBanner();
            boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            banner = new AdView(activity);
            banner.setAdUnitId(preferences.getAdUnit(true, landscape ? "landscape" : "portrait"));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((RelativeLayout) activity.findViewById(R.id.contentUnder)).addView(banner, params);
            banner.loadAd(buildRequest());
        }

        // Skipped on reload so orientation or network changes keep the loaded interstitial.
        if ( interstitialEnabled && ! reload ) {
            interstitial = new InterstitialAd(activity);
            interstitial.setAdUnitId(preferences.getAdUnit(true, "interstitial"));
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // The next one is requested on close so a later disconnect finds one loaded.
                    interstitial.loadAd(buildRequest());
                }
            });
            interstitial.loadAd(buildRequest());
        }
    }

    protected AdRequest buildRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        for ( String keyword : preferences.getAdKeywordList() )
            builder.addKeyword(keyword);
        return builder.build();
    }

    public void onResume() {
        if ( banner != null ) banner.resume();
    }

    public void onPause() {
        if ( banner != null ) banner.pause();
    }

    public void onStop() {
    }

    public void onNetworkRestored() {
        // Modes without a banner never reload here.
        if ( banner != null ) init(true);
    }

    public void onOrientationChanged() {
        if ( banner != null ) init(true);
    }

    public void setTalking(boolean talking) {
        this.talking = talking;
    }

    /**
     * Shows a loaded interstitial when no talk is on and at least msb seconds (pso seconds after a
     * short talk) have passed since the last one. clearlo forgets when that was.
     */
    public void applyDisconnect(boolean shortac, boolean clearlo, int pso, int msb) {
        if ( clearlo ) lastInterstitialTime = 0;
        // Example: shortac with pso 30 gives 30000 ms; 1000L makes the product long, avoiding int
        // overflow.
        long wait = (shortac ? pso : msb) * 1000L;
        long now = System.currentTimeMillis();

        // Example: last shown at 100000 ms, now 150000, wait 60000: 50000 is short, nothing shown.
        if ( interstitial != null && ! talking && interstitial.isLoaded() && now - lastInterstitialTime >= wait ) {
            // The time is recorded only when one is actually shown.
            lastInterstitialTime = now;
            interstitial.show();
        }
    }

    protected void removeBanner() {
        // The banner is detached from its parent layout before destroy.
        if ( banner != null ) {
            ((ViewGroup) banner.getParent()).removeView(banner);
            banner.destroy();
            banner = null;
        }
    }

    public void stopAll() {
        removeBanner();
        // Banner is null after this, so onNetworkRestored and onOrientationChanged stop reloading.
        interstitial = null;
    }
}
