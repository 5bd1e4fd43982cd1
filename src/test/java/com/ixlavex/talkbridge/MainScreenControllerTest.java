/*
 * Checks how the main screen controller answers page events sent as activity-only bridge events:
 * the location menu and the choice made in it, clipboard copies with their toast, the share
 * chooser, the uninstall request for an old package, and pre-turn-off. Each test starts the app,
 * loads the page and advances 300 ms; event sends one JSON event and idles so its effects can be
 * read at once.
 */
package com.ixlavex.talkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenControllerTest {
    /**
     * Id 7 sits at position 2 and id 4 at position 1, which the checks below rely on.
     */
    static final String LOCATIONS = "[{\"id\":\"0\",\"name\":\"Cała Polska\"},{\"id\":\"4\",\"name\":\"Kujawsko-pomorskie\"},{\"id\":\"7\",\"name\":\"Śląskie\"}]";

    AppRun run;
    MainActivity a;

    @Before
    public void start() throws Exception {
        run = AppRun.start();
        run.loadPage();
        MainActivityTest.idleFor(300);
        a = run.activity;
    }

    void event(String json) {
        run.service.webView.bridge.bridgeEvent(json);
        AppRun.idle();
    }

    @Test
    public void locationMenuPicksALocationForThePage() {
        ListView list = a.findViewById(R.id.selectLocation);
        View menu = a.findViewById(R.id.selectLocationLayout);
        // current_id 7 makes position 2 the checked row when the menu is shown.
        event("{\"type\":\"update-locations\",\"ptype\":\"activity-only\",\"current_id\":7,\"list\":" + LOCATIONS + "}");
        assertEquals(3, list.getAdapter().getCount());

        event("{\"type\":\"show-select-location\",\"ptype\":\"activity-only\"}");
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertTrue(list.isItemChecked(2));

        // Clicking row 1 closes the menu and passes that row's id, 4, to the page through
        // setLocationID.
        shadowOf(list).performItemClick(1);
        MainActivityTest.idleFor(10);
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(MainActivityTest.lastJs(run.service.webView).contains("window.setLocationID(4)"));

        event("{\"type\":\"show-select-location\",\"ptype\":\"activity-only\"}");
        // The checked position now follows the last click rather than the earlier current_id.
        assertEquals("the menu opens at the checked row", 1, ((LocationAdapter) list.getAdapter()).getCheckedPos());
        menu.performClick();
        assertEquals("a tap outside closes it", View.GONE, menu.getVisibility());

        // current_id 99 matches no row, so the check falls back to position 0.
        event("{\"type\":\"update-locations\",\"ptype\":\"activity-only\",\"current_id\":99,\"list\":" + LOCATIONS + "}");
        event("{\"type\":\"show-select-location\",\"ptype\":\"activity-only\"}");
        assertTrue("an unknown id falls back to 0", list.isItemChecked(0));
    }

    @Test
    public void screenActions() {
        // With desc the toast names it; without desc it quotes the copied text.
        event("{\"type\":\"copy-to-clipboard\",\"ptype\":\"activity-only\",\"text\":\"https://chatapp.example/r/1\",\"desc\":\"link\"}");
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://chatapp.example/r/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Skopiowano link", ShadowToast.getTextOfLatestToast());
        event("{\"type\":\"copy-to-clipboard\",\"ptype\":\"activity-only\",\"text\":\"abc\"}");
        assertEquals("Skopiowano: abc", ShadowToast.getTextOfLatestToast());

        event("{\"type\":\"open-share-window\",\"ptype\":\"activity-only\"}");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // With the old package not installed nothing starts; once the package manager knows it, a
        // delete intent with a package: URI is started.
        event("{\"type\":\"uninstall-old-version\",\"ptype\":\"activity-only\"}");
        assertNull("nothing to uninstall", shadowOf(a).getNextStartedActivity());
        PackageInfo old = new PackageInfo();
        old.packageName = "sw69.szesc.obcy";
        shadowOf(a.getPackageManager()).installPackage(old);
        event("{\"type\":\"uninstall-old-version\",\"ptype\":\"activity-only\"}");
        Intent uninstall = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:sw69.szesc.obcy", uninstall.getDataString());

        // pre-turn-off drops the banner, empties contentUnder and finishes the activity.
        event("{\"type\":\"pre-turn-off\",\"ptype\":\"activity-only\"}");
        assertNull(a.modeHelper.banner);
        assertEquals(0, ((android.view.ViewGroup) a.findViewById(R.id.contentUnder)).getChildCount());
        assertTrue(a.isFinishing());
    }
}
