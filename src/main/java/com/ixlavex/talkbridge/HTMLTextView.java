/*
 * A TextView whose text is parsed as HTML markup, both for text set in the layout and for text set
 * later through setHtmlText.
 */
package com.ixlavex.talkbridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class HTMLTextView extends TextView {

    public HTMLTextView(Context context) {
        super(context);
        applyHtml();
    }

    public HTMLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyHtml();
    }

    public HTMLTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyHtml();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HTMLTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyHtml();
    }

    /**
     * Runs after each super constructor, so text loaded from XML attributes is already present;
     * later plain setText calls are not parsed.
     */
    private void applyHtml() {
        String source = getText().toString();
        setText( Html.fromHtml(source) );
    }

    public void setHtmlText(String text) {
        setText( Html.fromHtml(text) );
    }
}
