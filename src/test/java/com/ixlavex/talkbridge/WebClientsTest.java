/*
 * Tests the web view's clients: LinkWebViewClient keeps the site's own links in the web view and
 * hands others to another app, the error handler loads a failed page again after a pause, and
 * DialogChromeClient shows page alerts and confirms as native dialogs. Confirm outcomes are read
 * through a JsResult receiver that records the boolean passed back.
 */
package com.ixlavex.talkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.JsResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {

    @Test
    public void linksOutsideTheSiteOpenInAnotherApp() throws Exception {
        AppRun run = AppRun.start();
        WebViewExt webView = run.service.webView;
        LinkWebViewClient client = (LinkWebViewClient) webView.getWebViewClient();

        // A link on the site's own host returns false so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://chatapp.example/regulamin"));
        // A social profile link is taken over; with no app resolving it, the numeric id is rebuilt
        // into a profile URL on the web.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://social.example/users/12345"));
        assertEquals("with no app for it, a profile id opens as a profile",
                "https://facebook.com/profile.php?id=12345", shadowOf(run.activity).getNextStartedActivity().getDataString());

        // Registers a browser for this exact intent so the link resolves and the same URL is
        // started.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/a"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        shadowOf(run.activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.example/a"));
        assertEquals("https://news.example/a", shadowOf(run.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFailedPageIsLoadedAgainAfterAPause() throws Exception {
        WebViewExt webView = AppRun.start().service.webView;
        // Error -2 must not reload at once; after 3 s of looper time the failed URL is loaded
        // again.
        webView.getWebViewClient().onReceivedError(webView, -2, "offline", "https://chatapp.example/rozmowa");
        assertNotEquals("not at once", "https://chatapp.example/rozmowa", shadowOf(webView).getLastLoadedUrl());
        MainActivityTest.idleFor(3000);
        assertEquals("https://chatapp.example/rozmowa", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void alertsAndConfirmsAreNativeDialogs() throws Exception {
        AppRun run = AppRun.start();
        WebViewExt webView = run.service.webView;
        DialogChromeClient chrome = (DialogChromeClient) webView.getWebChromeClient();
        final boolean[] confirmed = new boolean[1];
        // Records the outcome given back for the JsResult; getResult is true when it was
        // confirmed.
        JsResult.ResultReceiver page = r -> confirmed[0] = r.getResult();

        // onJsAlert returns true because the app shows the dialog itself; the positive button then
        // confirms the result.
        assertTrue(chrome.onJsAlert(webView, "https://chatapp.example", "Rozłączono", new JsResult(page)));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rozłączono", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(confirmed[0]);

        // The negative button cancels and the positive one confirms; a dialog dismissed by cancel
        // also cancels.
        JsResult cancelled = new JsResult(page);
        chrome.onJsConfirm(webView, "https://chatapp.example", "Zakończyć?", cancelled);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        assertTrue(shadowOf(cancelled).wasCancelled());
        confirmed[0] = false;
        chrome.onJsConfirm(webView, "https://chatapp.example", "Zakończyć?", new JsResult(page));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(confirmed[0]);

        JsResult dismissed = new JsResult(page);
        chrome.onJsConfirm(webView, "https://chatapp.example", "Zakończyć?", dismissed);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppRun.idle();
        assertTrue("back or a touch outside cancels", shadowOf(dismissed).wasCancelled());

        // Once the activity is destroyed there is no screen for a dialog, so an alert is confirmed
        // at once and a confirm is cancelled.
        run.activityController.pause().stop().destroy();
        confirmed[0] = false;
        chrome.onJsAlert(webView, "https://chatapp.example", "Rozłączono", new JsResult(page));
        assertTrue("without a screen the alert is answered", confirmed[0]);
        JsResult unasked = new JsResult(page);
        chrome.onJsConfirm(webView, "https://chatapp.example", "Zakończyć?", unasked);
        assertTrue(shadowOf(unasked).wasCancelled());
    }
}
