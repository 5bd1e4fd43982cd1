/*
 * Fills a list row's child TextViews: setText sets the text view, and setDatetime turns an
 * ISO-style timestamp with a zone offset into a relative span such as "5 minutes ago". When the
 * timestamp cannot be parsed, the raw string is shown instead.
 */
package com.ixlavex.talkbridge;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NavSpottedUnitView extends LinearLayout {
    /**
     * One instance is shared by every view. SimpleDateFormat keeps mutable parse state, so all
     * calls must stay on one thread.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

    public NavSpottedUnitView(Context context) {
        super(context);
        init();
    }
    public NavSpottedUnitView(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    public void init() {
    }

    public void setText(String text) {
        // Expects the inflated row to have a child with id text; findViewById returns null if it
        // doesn't.
        TextView textView = findViewById(R.id.text);
        textView.setText(text);
    }

    public void setDatetime(String datetime) {
        try {
            Date d = sdf.parse(datetime);
            // Uses second granularity, measured against the current system clock.
            datetime = DateUtils.getRelativeTimeSpanString(d.getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        TextView textView = findViewById(R.id.datetime);
        textView.setText(datetime);
    }


}
