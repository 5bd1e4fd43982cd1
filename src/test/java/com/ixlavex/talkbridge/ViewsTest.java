/*
 * Tests the app's custom views on their own: HTML rendering in HTMLTextView, the text and relative
 * time in NavSpottedUnitView, row heights in NavLogListView, and size-change reporting in
 * RelativeLayoutExt. Most build views straight from the application context; the last starts the
 * app to reach the screen wrapper.
 */
package com.ixlavex.talkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void htmlTextViewRendersHtml() {
        HTMLTextView view = new HTMLTextView(context);
        view.setHtmlText("<b>Obcy</b> pisze");
        assertEquals("Obcy pisze", view.getText().toString());
        // The bold tag becomes one StyleSpan over the first four characters.
        assertEquals(1, ((Spanned) view.getText()).getSpans(0, 4, StyleSpan.class).length);
    }

    @Test
    public void spottedUnitShowsItsTextAndHowLongAgo() {
        NavSpottedUnitView unit = (NavSpottedUnitView) LayoutInflater.from(context).inflate(R.layout.nav_spotted_unit, null);
        unit.setText("Szukam rozmowy");
        // The time uses an ISO-style pattern with a zone offset; five minutes back shows as
        // relative text, while a string that does not parse is shown as given.
        unit.setDatetime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").format(new Date(System.currentTimeMillis() - 5 * 60 * 1000)));
        assertEquals("Szukam rozmowy", ((TextView) unit.findViewById(R.id.text)).getText().toString());
        assertEquals("5 minutes ago", ((TextView) unit.findViewById(R.id.datetime)).getText().toString());
        unit.setDatetime("wczoraj");
        assertEquals("wczoraj", ((TextView) unit.findViewById(R.id.datetime)).getText().toString());
    }

    @Test
    public void logListMeasuresItsRowsApartFromTheFooter() {
        NavLogListView list = new NavLogListView(context, null);
        list.setPadding(0, 3, 0, 2);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 3; }
            public Object getItem(int i) { return i; }
            public long getItemId(int i) { return i; }
            public View getView(int i, View convertView, ViewGroup parent) {
                View row = new View(context);
                // Rows are 40, 40 and a 25 footer marked by nativeLogFooter; with padding 3 on top
                // and 2 below, the thac height 85 is 40 + 40 + 3 + 2, and the footer's 25 is
                // counted apart.
                row.setMinimumHeight(i == 2 ? 25 : 40);
                if (i == 2) row.setId(R.id.nativeLogFooter);
                return row;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        assertEquals(85, list.getThacHeight());
        assertEquals(25, list.getThacFooterHeight());
    }

    @Test
    public void aSizeChangeOfTheScreenReachesTheController() throws Exception {
        final int[] calls = new int[1];
        AppRun run = AppRun.start();
        RelativeLayoutExt wrapper = run.activity.findViewById(R.id.screenWrapper);
        // The controller is replaced after start so the count covers only the layouts made here.
        run.activity.controller = new MainScreenController(run.activity) {
            @Override
            public void onLayoutSizeChanged() {
                calls[0]++;
            }
        };
        // The first layout at 300x400 and the later one at 300x200 each report a change; the
        // repeat at the same size adds none, giving 2.
        wrapper.layout(0, 0, 300, 400);
        wrapper.layout(0, 0, 300, 400);
        wrapper.layout(0, 0, 300, 200);
        assertEquals(2, calls[0]);
        assertTrue(wrapper.sizeListener != null);
    }
}
