/*
 * Stand-in for the ad SDK's banner view (AdMob's name). There is no ad server here: a loaded
 * banner is a plain placeholder, a grey bar with the word "Reklama".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;
    private AdRequest request;
    private boolean paused = false;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setBackgroundColor(Color.rgb(0x60, 0x60, 0x60));
        setTextColor(Color.WHITE);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdRequest getRequest() {
        return request;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Unlike the SDK, this loads even with no ad unit id set.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
        setText("Reklama");
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        request = null;
        setText("");
    }
}
