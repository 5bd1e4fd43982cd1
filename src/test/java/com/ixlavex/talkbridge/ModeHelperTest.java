/*
 * Starts the app with a copy of the sample site whose config sets das_mode, and checks which mode
 * helper each mode gets, its banners and interstitial, when the interstitial shows on disconnect,
 * and how the banner follows orientation and pause. startInMode copies SiteServer.SAMPLES into a
 * temp directory, edits the config and puts a new server in AppRun.site before starting; the
 * @After method stops the server and clears that static field after each test.
 */
package com.ixlavex.talkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ModeHelperTest {

    /** Starts the app with a site stand-in whose config gives this das_mode. */
    static AppRun startInMode(int mode) throws Exception {
        Path dir = Files.createTempDirectory("site");
        for (File f : SiteServer.SAMPLES.listFiles()) Files.copy(f.toPath(), dir.resolve(f.getName()));
        Path config = dir.resolve("android_prelunchcfg.json");
        // A plain text replace: it only takes effect if the config holds exactly "das_mode": 0
        // with that spacing.
        Files.writeString(config, Files.readString(config).replace("\"das_mode\": 0", "\"das_mode\": " + mode));
        AppRun.site = new SiteServer(dir.toFile());
        return AppRun.start();
    }

    @After
    public void backToTheSampleSite() {
        AppRun.site.stop();
        AppRun.site = null;
    }

    static boolean adShown(AppRun run) {
        // Reading the next started activity consumes it, so each call sees only what started since
        // the last call; true only for the ad activity.
        Intent started = shadowOf(run.activity).getNextStartedActivity();
        return started != null && started.getComponent().getClassName().equals("com.google.android.gms.ads.AdActivity");
    }

    static void disconnect(AppRun run, String flags) {
        // flags is spliced in as raw JSON after ptype, so it must be empty or start with a comma.
        run.service.webView.bridge.bridgeEvent("{\"type\":\"disconnect-action-performed\",\"ptype\":\"activity-only\"" + flags + "}");
        AppRun.idle();
    }

    @Test
    public void eachModePutsUpItsAds() throws Exception {
        // Each row is a mode, the expected helper class, the number of banners in contentUnder,
        // and whether an interstitial is loaded.
        Object[][] modes = {{0, DefaultModeHelper.class, 1, false}, {1, ModeOneHelper.class, 0, true}, {2, ModeTwoHelper.class, 1, true}};
        for (Object[] m : modes) {
            AppRun run = startInMode((Integer) m[0]);
            ModeHelper helper = run.activity.modeHelper;
            assertEquals(m[1], helper.getClass());
            assertEquals("banners in mode " + m[0], m[2], ((ViewGroup) run.activity.findViewById(R.id.contentUnder)).getChildCount());
            assertEquals("interstitial in mode " + m[0], m[3], helper.interstitial != null && helper.interstitial.isLoaded());
            if (helper.banner != null) {
                assertEquals("ca-app-pub-0000000000000000/0000000001", helper.banner.getAdUnitId());
                assertTrue(helper.banner.getRequest().getKeywords().contains("rozmowa"));
            }
            // Each round stops its own server before the next round puts a new one in AppRun.site.
            AppRun.site.stop();
        }
    }

    @Test
    public void disconnectShowsTheInterstitialAtMostOnceInItsTime() throws Exception {
        AppRun run = startInMode(1);
        ModeHelper helper = run.activity.modeHelper;
        // With msb 60 the first disconnect shows the ad, one right after does not, and moving
        // lastInterstitialTime back 61 s allows it again.
        disconnect(run, ",\"msb\":60");
        assertTrue(adShown(run));
        assertTrue("a new one is loaded after it closes", helper.interstitial.isLoaded());
        disconnect(run, ",\"msb\":60");
        assertFalse(adShown(run));
        helper.lastInterstitialTime -= 61 * 1000;
        disconnect(run, ",\"msb\":60");
        assertTrue(adShown(run));

        // Only 21 s back is under msb 60, but with shortac and pso 20 the 20 s limit applies, so
        // the ad shows.
        helper.lastInterstitialTime -= 21 * 1000;
        disconnect(run, ",\"msb\":60,\"shortac\":true,\"pso\":20");
        assertTrue("a short talk waits pso seconds", adShown(run));

        // While a talk is active no ad shows even with clearlo; after talk-ended, clearlo lets it
        // show at once.
        run.service.webView.bridge.bridgeEvent("{\"type\":\"talk-started\",\"ptype\":\"activity-only\"}");
        disconnect(run, ",\"clearlo\":true");
        assertFalse("none while talking", adShown(run));
        run.service.webView.bridge.bridgeEvent("{\"type\":\"talk-ended\",\"ptype\":\"activity-only\"}");
        disconnect(run, ",\"clearlo\":true");
        assertTrue("clearlo forgets the last one", adShown(run));
    }

    @Test
    public void theBannerFollowsOrientationAndTheActivity() throws Exception {
        AppRun run = startInMode(0);
        ModeHelper helper = run.activity.modeHelper;
        // Switching to landscape gives the banner the landscape unit and keeps one banner in
        // contentUnder.
        RuntimeEnvironment.setQualifiers("+land");
        run.activityController.configurationChange();
        assertEquals("ca-app-pub-0000000000000000/0000000002", helper.banner.getAdUnitId());
        assertEquals(1, ((ViewGroup) run.activity.findViewById(R.id.contentUnder)).getChildCount());

        // The banner pauses and resumes together with the activity.
        run.activityController.pause();
        assertTrue(helper.banner.isPaused());
        run.activityController.resume();
        assertFalse(helper.banner.isPaused());
    }
}
