package com.ixlavex.talkbridge;

import android.app.Activity;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * The activity is the connection to its service. It tracks whether it is visible and reports the
 * soft keyboard showing or hiding through onStateChanged().
 */
public abstract class BaseActivity extends Activity implements ServiceConnection {
    public boolean visible = false;
    public boolean webViewSuppressed = false;
    protected boolean keyboardShown = false;

    /**
     * Counts the keyboard as shown when the visible frame is more than a quarter of the screen
     * shorter than the root view.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            View root = findViewById(android.R.id.content).getRootView();
            Rect frame = new Rect();
            root.getWindowVisibleDisplayFrame(frame);
            // Example: root 2000 px, frame.bottom 1400 gives 600 > 500, shown; frame.bottom 1600
            // gives 400, hidden.
            boolean shown = root.getHeight() - frame.bottom > root.getHeight() / 4;
            // Only changes are reported, so repeated layout passes in one state call
            // onStateChanged once.
            if ( shown != keyboardShown ) {
                keyboardShown = shown;
                onStateChanged(shown);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // visible is true only between onResume and onPause.
        visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    protected void onStateChanged(boolean enabled) {
    }

    public void onReady() {
    }

    public void onFinished(boolean skipped) {
    }
}
