/*
 * Robolectric tests of the foreground service that hosts the web view, driven by JSON events sent
 * through the web view's bridge as the page sends them. Setup starts an AppRun, loads the page and
 * sends "engine-js-initialized". Each test then checks one behaviour: foreground state during a
 * talk, unread counts on notifications while the activity is paused, a ringtone that plays only
 * while the app is focused, shutdown on "turn-off", or when the web view is released after
 * unbinding. After each step the tests wait with AppRun.idle or MainActivityTest.idleFor, so that
 * posted and delayed work has run.
 */
package com.ixlavex.talkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewForegroundServiceTest {
    /**
     * Milliseconds in a minute: 60 * 1000 = 60000.
     */
    static final long MINUTE = 60 * 1000;

    AppRun run;
    WebViewForegroundService service;
    WebViewExt webView;

    @Before
    public void start() throws Exception {
        run = AppRun.start();
        run.loadPage();
        service = run.service;
        webView = service.webView;
        // The release tests depend on this event, because the last test shows that a page without
        // it is released as soon as it is unbound.
        event("engine-js-initialized");
    }

    void event(String type) {
        // Only the type changes between events; the ticker, title and subtitle stay fixed, so
        // repeated notifications carry the same text.
        webView.bridge.bridgeEvent("{\"type\":\"" + type + "\",\"ptype\":\"service-only\",\"ticker\":\"Nowa wiadomość\",\"title\":\"Obcy\",\"subtitle\":\"cześć\"}");
        AppRun.idle();
    }

    @Test
    public void talkKeepsTheServiceInTheForegroundAndNotificationsCountUnread() {
        event("talk-started");
        assertTrue(service.talking);
        // The foreground notification and the message notifications share id 999, so later lookups
        // of 999 see the message notification.
        assertEquals(999, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());

        event("talk-ended");
        assertFalse(service.talking);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.talkCache.isThacOngoing(false));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications post only while the activity is paused; after resume at the end, the count
        // stays at 2.
        run.activityController.pause();
        event("notification");
        event("notification");
        // Two events within one 200 ms wait give number 1. A third event after the wait raises it
        // to 2.
        MainActivityTest.idleFor(200);
        assertEquals("a burst posts once", 1, shadowOf(manager).getNotification(999).number);
        event("notification");
        MainActivityTest.idleFor(200);
        Notification posted = shadowOf(manager).getNotification(999);
        assertEquals(2, posted.number);
        assertEquals("a repeated text differs by a space", "Nowa wiadomość ", posted.tickerText.toString());
        assertNotNull("the count is drawn on the large icon", posted.getLargeIcon());

        run.activityController.resume();
        event("notification");
        MainActivityTest.idleFor(200);
        assertEquals("nothing while the screen shows the talk", 2, shadowOf(manager).getNotification(999).number);
    }

    @Test
    public void aRingtoneForTheFocusedAppPlaysOnlyWhileItShows() {
        // A one-element array lets the anonymous subclass increment a counter that a captured
        // local variable could not hold.
        final int[] played = new int[1];
        service.notificationHelper = new NotificationHelper() {
            @Override
            public void playSound() {
                played[0]++;
            }
        };
        String ring = "{\"type\":\"play-ringtone\",\"ptype\":\"service-only\",\"appFocusedOnly\":true}";
        webView.bridge.bridgeEvent(ring);
        AppRun.idle();
        // The activity is still resumed from setup, so this play counts.
        assertEquals(1, played[0]);
        run.activityController.pause();
        webView.bridge.bridgeEvent(ring);
        AppRun.idle();
        assertEquals("not while the app is away", 1, played[0]);
    }

    @Test
    public void turnOffStopsEverything() {
        event("turn-off");
        assertTrue(run.activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(webView.destroyed);
        assertNull(service.webView);
    }

    @Test
    public void anUnboundWebViewIsReleasedLaterAndKeptThroughATalk() {
        // Timeline: unbind, wait 19 minutes, rebind, wait 2 more. Twenty-one minutes after the
        // unbind, the same web view is still held.
        Intent intent = new Intent();
        service.onUnbind(intent);
        MainActivityTest.idleFor(19 * MINUTE);
        service.onBind(intent);
        MainActivityTest.idleFor(2 * MINUTE);
        assertSame("rebinding cancels the release", webView, service.webView);

        // Unbound during a talk, the web view survives 40 minutes.
        event("talk-started");
        service.onUnbind(intent);
        MainActivityTest.idleFor(40 * MINUTE);
        assertSame("kept while talking", webView, service.webView);

        event("talk-ended");
        // The release timer starts at talk-ended: 29 minutes keep the view, and the 30th minute
        // releases and destroys it.
        MainActivityTest.idleFor(29 * MINUTE);
        assertSame("after a talk it waits 30 minutes", webView, service.webView);
        MainActivityTest.idleFor(MINUTE);
        assertNull(service.webView);
        assertTrue(webView.destroyed);
    }

    @Test
    public void memoryTrimOrAnUninitializedPageReleasesAtOnce() throws Exception {
        service.onUnbind(new Intent());
        // After an unbind, a TRIM_MEMORY_COMPLETE trim releases the view with no waiting.
        service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(service.webView);

        // This second run never receives "engine-js-initialized", so its view goes at onUnbind
        // itself.
        AppRun other = AppRun.start();
        other.loadPage();
        other.service.onUnbind(new Intent());
        assertNull("a page whose engine never started goes at once", other.service.webView);
    }
}
