/*
 * A RelativeLayout that forwards real size changes to one optional no-argument listener;
 * setCustomEventListener replaces any earlier listener, and null turns notifications off.
 */
package com.ixlavex.talkbridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutExt extends RelativeLayout {

    SizeChangeListener sizeListener;

    public RelativeLayoutExt(Context context) {
        super(context, null);
    }

    public RelativeLayoutExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RelativeLayoutExt(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RelativeLayoutExt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setCustomEventListener(SizeChangeListener listener) {
        sizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Fires only when width or height actually differs, after the superclass has handled the
        // change; e.g. 400x600 to 400x300 notifies, 400x600 to 400x600 does not.
        if ( (w != oldw || h != oldh) && sizeListener != null )
            sizeListener.onSizeChanged();
    }

    public interface SizeChangeListener {
        public void onSizeChanged();
    }
}
