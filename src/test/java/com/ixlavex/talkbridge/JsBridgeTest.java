/*
 * Exercises the page-facing bridge object under Robolectric: its key/value page storage, the talk
 * cache with its event history and counters, how that cache ends, and how bridge events are routed
 * by ptype. Each test starts a fresh app through AppRun.start in the @Before method and takes the
 * bridge from the service's web view, so every test shares one setup path. Storage writes and
 * bridge events are followed by AppRun.idle so queued main-looper work runs before the assertions
 * read the result.
 */
package com.ixlavex.talkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * Both are set anew before each test by start; the bridge is the one attached to the service's
     * web view.
     */
    AppRun run;
    JsBridge bridge;

    @Before
    public void start() throws Exception {
        run = AppRun.start();
        bridge = run.service.webView.bridge;
    }

    @Test
    public void pageStorageKeepsKeysAndDropsNullOnes() throws Exception {
        bridge.setExternalDataStorageKeyString("nick", "ala");
        bridge.setExternalDataStorageKeyString("age", "20");
        AppRun.idle();
        AppRun.idle();
        JSONObject stored = new JSONObject(bridge.getExternalDataStorageJsonString());
        assertEquals("ala", stored.getString("nick"));
        assertEquals("20", stored.getString("age"));

        // A null value removes the key instead of storing null, so only age is left in the
        // serialized object.
        bridge.setExternalDataStorageKeyString("nick", null);
        AppRun.idle();
        assertEquals("{\"age\":\"20\"}", bridge.getExternalDataStorageJsonString());

        // Overwrites the store file on external storage with unparsable text; the next write is
        // expected to drop it and start from an empty object, so the old age entry is gone too.
        Files.writeString(new File(Environment.getExternalStorageDirectory(), "androidszocache.data").toPath(), "{broken");
        bridge.setExternalDataStorageKeyString("nick", "ola");
        AppRun.idle();
        assertEquals("a broken store starts again", "{\"nick\":\"ola\"}", bridge.getExternalDataStorageJsonString());
    }

    @Test
    public void talkCacheGivesBackTheTalkAndItsEvents() throws Exception {
        // Opens a talk cache with host, port, connection id and a JSON state string whose ckey and
        // cid come back later inside json-thac.
        bridge.setTalkCacheUp("s1.chat-host.example", "7005", "conn-1", "{\"ckey\":\"k1\",\"cid\":5}", false);
        bridge.pushTalkCacheEvent("{\"ev\":1}");
        bridge.pushTalkCacheEvent("{\"ev\":2}");
        bridge.setTopicWasFirstInTalk(true);
        bridge.setAlreadyReported(true);

        JSONObject cache = new JSONObject(bridge.getTalkCacheJSON());
        assertTrue(cache.getBoolean("active"));
        assertEquals("s1.chat-host.example", cache.getString("host"));
        assertEquals("7005", cache.getString("port"));
        assertEquals("conn-1", cache.getString("conn_id"));
        // History comes back as a string holding a JSON array of the pushed event strings in push
        // order, not as a nested array.
        assertEquals(new JSONArray().put("{\"ev\":1}").put("{\"ev\":2}").toString(), cache.getString("history"));
        assertTrue(cache.getBoolean("topicOnceInTalk"));
        assertTrue(cache.getBoolean("alreadyReported"));
        JSONObject thac = new JSONObject(cache.getString("json-thac"));
        assertEquals("k1", thac.getString("ckey"));
        assertEquals(5, thac.getLong("cid"));
        // nextIndex is 1 on the first read and 2 on the second, so getTalkCacheJSON advances the
        // counter as a side effect: every read, even one made only to inspect the cache, uses up
        // an index.
        assertEquals(1, thac.getJSONObject("history").getLong("nextIndex"));
        thac = new JSONObject(new JSONObject(bridge.getTalkCacheJSON()).getString("json-thac"));
        assertEquals("each read takes the next index", 2, thac.getJSONObject("history").getLong("nextIndex"));

        // Two state updates in a row: ckey and nextIndex take the latest values (11), while
        // lastSeid keeps the larger of 3 and 2.
        bridge.setTalkCacheUpThac("{\"ckey\":\"k2\",\"cid\":6,\"history\":{\"nextIndex\":10,\"lastSeid\":3}}");
        bridge.setTalkCacheUpThac("{\"ckey\":\"k2\",\"cid\":6,\"history\":{\"nextIndex\":11,\"lastSeid\":2}}");
        thac = new JSONObject(new JSONObject(bridge.getTalkCacheJSON()).getString("json-thac"));
        assertEquals("k2", thac.getString("ckey"));
        assertEquals(11, thac.getJSONObject("history").getLong("nextIndex"));
        assertEquals("lastSeid only moves forward", 3, thac.getJSONObject("history").getLong("lastSeid"));

        // A second setTalkCacheUp while a talk is active, here with non-JSON state and a true
        // flag, leaves the cache as it was; the host is still the first one.
        bridge.setTalkCacheUp("other.example", "1", "conn-2", "not json", true);
        assertEquals("s1.chat-host.example", new JSONObject(bridge.getTalkCacheJSON()).getString("host"));
    }

    @Test
    public void talkCacheEndsWithTheTalkOrAfterTenQuietMinutes() throws Exception {
        bridge.setTalkCacheUp("h", "1", "c", "{\"ckey\":\"k\",\"cid\":1}", false);
        bridge.pushTalkCacheEvent("e");
        // A talk-ended event with ptype service-only closes the cache; after idling, active is
        // false and the service's log entries are null.
        bridge.bridgeEvent("{\"type\":\"talk-ended\",\"ptype\":\"service-only\"}");
        AppRun.idle();
        assertFalse(new JSONObject(bridge.getTalkCacheJSON()).getBoolean("active"));
        assertEquals(null, run.service.talkCache.getLogEntries());

        bridge.setTalkCacheUp("h", "1", "c", "{\"ckey\":\"k\",\"cid\":1}", false);
        // Backdates last-activity in the thac_cache_sp_2 preferences to ten minutes and one second
        // ago; the very next read reports the cache inactive without any idling, so the ten-minute
        // limit is checked when the cache is read.
        run.service.getSharedPreferences("thac_cache_sp_2", 0).edit()
                .putLong("last-activity", System.currentTimeMillis() - 10 * 60 * 1000 - 1000).commit();
        assertFalse(new JSONObject(bridge.getTalkCacheJSON()).getBoolean("active"));
    }

    /** Which side gets a "talk-started" event under each ptype. */
    @Test
    public void bridgeEventsGoWherePtypeSays() throws Exception {
        // Each row is a ptype, whether the activity's mode helper should see the talk start, and
        // whether the service should.
        Object[][] cases = {
                {"both", true, true}, {"both-service-first", true, true},
                {"service-pref", false, true}, {"activity-pref", true, false},
                {"service-only", false, true}, {"activity-only", true, false}, {"nobody", false, false},
        };
        for (Object[] c : cases) {
            // Both flags are reset each round so one case's result cannot carry into the next.
            run.activity.modeHelper.talking = false;
            run.service.talking = false;
            bridge.bridgeEvent("{\"type\":\"talk-started\",\"ptype\":\"" + c[0] + "\"}");
            AppRun.idle();
            assertEquals(c[0] + " to the screen", c[1], run.activity.modeHelper.talking);
            assertEquals(c[0] + " to the service", c[2], run.service.talking);
        }

        // With no service instance, service-pref is expected to go to the activity instead; the
        // instance is put back before the assertion so a failing check cannot leave it null.
        WebViewForegroundService.instance = null;
        bridge.bridgeEvent("{\"type\":\"talk-started\",\"ptype\":\"service-pref\"}");
        AppRun.idle();
        WebViewForegroundService.instance = run.service;
        assertTrue("service-pref falls back to the screen", run.activity.modeHelper.talking);
    }
}
