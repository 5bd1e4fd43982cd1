/*
 * Drives the main activity and its service through AppRun under Robolectric: splash timing,
 * network loss and return, the two-hour refresh of remote ad settings, inviter links, menu, back
 * and focus handling, the exit from a stuck splash, and reattaching the web view after unbind.
 * Time is moved with idleFor, which advances the main looper's clock, and what reached the page is
 * read back with lastJs, because script sent to the page shows up as the web view's last loaded
 * javascript: URL.
 */
package com.ixlavex.talkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Advances the main looper's clock by ms and runs everything that falls due, so delayed posts
     * are tested without real waiting.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Script sent with loadUrl is recorded as the last loaded URL, so this gives the last call
     * made into the page.
     */
    static String lastJs(WebViewExt webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startShowsThePageOnceItHasLoaded() throws Exception {
        AppRun run = AppRun.start();
        MainActivity a = run.activity;
        WebViewExt webView = run.service.webView;

        assertEquals("https://chatapp.example", run.pageUrl);
        assertSame(a.findViewById(R.id.contentMiddle), webView.getParent());
        assertTrue(shadowOf(webView).getJavascriptInterface("appBridge") instanceof JsBridge);
        assertTrue(shadowOf(webView).getJavascriptInterface("fbAppBridge") instanceof FacebookBridge);
        assertTrue(a.modeHelper instanceof DefaultModeHelper);
        assertEquals(0xff1e3a5f, ((ColorDrawable) a.findViewById(R.id.theScreen).getBackground()).getColor());

        View splash = a.findViewById(R.id.splashScreen);
        TextView label = a.findViewById(R.id.splashStartingLabelProgress);
        // At 50% the label updates, but the splash stays even after onPageFinished and 300 ms,
        // because the expected threshold is 85%.
        webView.getWebChromeClient().onProgressChanged(webView, 50);
        webView.getWebViewClient().onPageFinished(webView, "https://chatapp.example");
        idleFor(300);
        assertEquals("50%", label.getText().toString());
        assertEquals("a page below 85% keeps the splash", View.VISIBLE, splash.getVisibility());

        // At 90% the content is first INVISIBLE under the splash; only after another 200 ms is the
        // splash GONE and the content VISIBLE.
        webView.getWebChromeClient().onProgressChanged(webView, 90);
        idleFor(100);
        assertEquals("90%", label.getText().toString());
        assertEquals("the content lays out under the splash first", View.INVISIBLE, a.findViewById(R.id.content).getVisibility());
        idleFor(200);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.content).getVisibility());
    }

    @Test
    public void networkLossShowsTheNoNetworkTextUntilItIsBack() throws Exception {
        AppRun run = AppRun.start();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        View text = run.activity.findViewById(R.id.networkUnavaliable);
        Object banner = run.activity.modeHelper.banner;

        // With no active network and a no-connectivity broadcast, the text should show and the
        // service should mark the network as unavailable.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        AppRun.idle();
        assertEquals(View.VISIBLE, text.getVisibility());
        assertFalse(run.service.netAvailable);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        AppRun.idle();
        assertEquals(View.GONE, text.getVisibility());
        assertTrue(run.service.netAvailable);
        // Checked by identity against the banner taken before the loss, so reconnecting must build
        // a new banner object.
        assertNotSame("the banner is reloaded", banner, run.activity.modeHelper.banner);
    }

    @Test
    public void remoteAdSettingsApplyUnderTheirFlagsAndAtMostEveryTwoHours() throws Exception {
        AppRun run = AppRun.start();
        AppPreferences prefs = new AppPreferences(run.activity);
        assertEquals("rozmowa czat", prefs.getAdKeywords());
        // Without the admob-units-from-json flag, the portrait unit stays the built-in one.
        assertEquals("units stay without their flag", "ca-app-pub-0000000000000000/0000000001", prefs.getAdUnit(true, "portrait"));

        long hour = 60 * 60 * 1000;
        // With the last update one hour back a resume does not fetch again, so the hand-written
        // keyword stare survives; at two hours and one second back the resume fetches and the
        // config's keywords return.
        prefs.prefs.edit().putLong("update-last-time", System.currentTimeMillis() - hour).commit();
        prefs.prefs.edit().putString("ad-keywords", "stare").commit();
        run.activityController.pause().resume();
        AppRun.idle();
        assertEquals("not fetched again within two hours", "stare", prefs.getAdKeywords());
        prefs.prefs.edit().putLong("update-last-time", System.currentTimeMillis() - 2 * hour - 1000).commit();
        run.activityController.pause().resume();
        AppRun.idle();
        assertEquals("rozmowa czat", prefs.getAdKeywords());

        // Units from JSON replace the old ones only when not blank: p2 replaces portrait, the
        // single space keeps landscape, and keywords missing from this object are left as they
        // were.
        prefs.applyRemoteConfig(new org.json.JSONObject("{\"admob-units-from-json\":true,\"admob-units\":{\"native\":{\"portrait\":\"p2\",\"landscape\":\" \"}}}"));
        assertEquals("p2", prefs.getAdUnit(true, "portrait"));
        assertEquals("a blank unit keeps the old one", "ca-app-pub-0000000000000000/0000000002", prefs.getAdUnit(true, "landscape"));
        assertEquals("rozmowa czat", prefs.getAdKeywords());
    }

    @Test
    public void inviterLinkReachesThePageAfterItFinishes() throws Exception {
        // A /link/ path gives the inviter name ala, which is injected into the page only after it
        // has loaded; a /profile/ path gives the string false and nothing is injected.
        AppRun run = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://talkbridge.example/link/ala")));
        assertEquals("ala", run.service.webView.bridge.getInviterLinkName());
        run.loadPage();
        assertEquals("javascript:window[\"mobileAppInviterCookie\"] = \"ala\";", lastJs(run.service.webView));

        AppRun other = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://talkbridge.example/profile/ala")));
        assertEquals("false", other.service.webView.bridge.getInviterLinkName());
        other.loadPage();
        assertFalse(lastJs(other.service.webView).contains("mobileAppInviterCookie"));
    }

    @Test
    public void menuBackAndFocusReachThePage() throws Exception {
        AppRun run = AppRun.start();
        run.loadPage();
        idleFor(300);
        MainActivity a = run.activity;
        WebViewExt webView = run.service.webView;
        View menu = a.findViewById(R.id.selectLocationLayout);

        // The menu key asks the page to toggle its header menu.
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idleFor(10);
        assertTrue(lastJs(webView).contains("window.headerMenuToggle()"));

        // While the location menu is open, the first back only hides it and sends nothing; the
        // second reaches the page as a back-button event and the activity does not finish.
        menu.setVisibility(View.VISIBLE);
        a.onBackPressed();
        idleFor(10);
        assertEquals("back closes the location menu first", View.GONE, menu.getVisibility());
        assertFalse(lastJs(webView).contains("back-button"));
        a.onBackPressed();
        idleFor(10);
        assertTrue(lastJs(webView).contains("$(\"body\").trigger(\"back-button\")"));
        assertFalse(a.isFinishing());

        // After engine-js-initialized, an unbind schedules the unbinded-activity task; loading
        // about:blank first makes sure the back-button script seen later comes from the focus
        // change, which also cancels that task.
        webView.bridge.bridgeEvent("{\"type\":\"engine-js-initialized\"}");
        AppRun.idle();
        run.service.onUnbind(new Intent());
        assertTrue(DelayedTasks.pendingTasks.containsKey("unbinded-activity"));
        webView.loadUrl("about:blank");
        a.onWindowFocusChanged(true);
        idleFor(10);
        assertTrue(lastJs(webView).contains("back-button"));
        assertFalse(DelayedTasks.pendingTasks.containsKey("unbinded-activity"));
    }

    @Test
    public void aSplashStuckForFiveSecondsExitsOnBackOrStop() throws Exception {
        AppRun run = AppRun.start();
        MainScreenController controller = (MainScreenController) run.activity.controller;
        // Four seconds since the last interaction is not enough for back to finish; at five
        // seconds, stopping the activity finishes it and the service's web view is released.
        controller.lastInteractionTime = System.currentTimeMillis() - 4000;
        run.activity.onBackPressed();
        assertFalse(run.activity.isFinishing());

        controller.lastInteractionTime = System.currentTimeMillis() - 5000;
        run.activityController.pause().stop();
        assertTrue(run.activity.isFinishing());
        assertNull("the web view is released", run.service.webView);
    }

    @Test
    public void comingBackPutsTheWebViewBackOrMakesItAnew() throws Exception {
        AppRun run = AppRun.start();
        run.loadPage();
        idleFor(300);
        WebViewExt webView = run.service.webView;
        webView.bridge.bridgeEvent("{\"type\":\"engine-js-initialized\"}");
        AppRun.idle();
        ViewGroup middle = run.activity.findViewById(R.id.contentMiddle);
        Intent intent = new Intent();

        // First round: unbind detaches the web view and schedules unbinded-activity; a rebind
        // within the delay reattaches the same instance, with the splash gone and the task
        // cancelled.
        run.activityController.pause();
        run.service.onUnbind(intent);
        assertEquals(0, middle.getChildCount());
        assertTrue(DelayedTasks.pendingTasks.containsKey("unbinded-activity"));
        run.activityController.resume();
        run.service.onRebind(intent);
        AppRun.idle();
        assertSame(webView, middle.getChildAt(0));
        assertEquals(View.GONE, run.activity.findViewById(R.id.splashScreen).getVisibility());
        assertFalse(DelayedTasks.pendingTasks.containsKey("unbinded-activity"));

        // Second round: 21 minutes after unbind the web view is destroyed, so rebind builds a new
        // one and loads the page again, seen from pageUrl being set after it was cleared.
        run.activityController.pause();
        run.service.onUnbind(intent);
        idleFor(21 * 60 * 1000);
        assertTrue(webView.destroyed);
        run.pageUrl = null;
        run.activityController.resume();
        run.service.onRebind(intent);
        AppRun.idle();
        assertNotSame(webView, run.service.webView);
        assertSame(run.service.webView, middle.getChildAt(0));
        assertEquals("https://chatapp.example", run.pageUrl);
    }
}
