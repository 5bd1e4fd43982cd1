/*
 * A WebView subclass with input and drawing adjustments. Move events are throttled, and touches
 * pull focus to the view. Old Android versions get delayed redraws and forced text-editor status,
 * and growing taller triggers a delayed redraw that also makes the view visible. setupWebView
 * disables saved form data and passwords and tunes rendering before KitKat.
 */
package com.ixlavex.talkbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewFixed extends WebView {

    /**
     * Created with the constructing thread's looper; used only for the delayed invalidate on
     * touches below API 16.
     */
    private Handler handler = new Handler();
    private long lastTouchTime = -1;
    private int minTouchInterval = 15;

    private Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
            setVisibility(View.VISIBLE);
        }
    };

    public WebViewFixed (Context context) {
        super(context, null);
    }

    public WebViewFixed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WebViewFixed(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override // Below API 16 always report a text editor so keyboard input reaches the page
    public boolean onCheckIsTextEditor() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) || super.onCheckIsTextEditor();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        long time = event.getEventTime();
        int action = event.getAction();

        // Below API 16, every touch event queues another invalidate one second later.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
            handler.postDelayed(invalidateRunnable, 1000);

        // A move is passed on only if more than minTouchInterval (15 ms) has passed since the last
        // accepted move; e.g. accepted at 100, a move at 110 is consumed with true and dropped,
        // and one at 116 is passed on.
        if ( action == MotionEvent.ACTION_MOVE ) {
            // Throttle move events
            if ( (time - lastTouchTime) > minTouchInterval ) {
                lastTouchTime = time;
                return super.onTouchEvent(event);

            } else
                return true;

        } else {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    // Down and up events take focus first, so key input goes to this view.
                    if ( ! hasFocus() )
                        requestFocus();

                    break;
            }

            return super.onTouchEvent(event);
        }
    }


    @SuppressLint("NewApi")
    public void setupWebView() {
        focusWebView();

        getSettings().setSaveFormData(false);
        getSettings().setSavePassword(false);
        clearFormData();

        // Before API 19: a software layer for APIs 11 to 15, and high render priority for all of
        // them.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
    }

    public void focusWebView() {
        // Enable focus
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus(View.FOCUS_DOWN);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Redraw and show again a moment after the view grows taller
        if ( h > oldh ) {
            // Removing first keeps a single pending show; repeated growth restarts the one-second
            // wait.
            removeCallbacks(showRunnable);
            postDelayed(showRunnable, 1000);
        }
    }
}
