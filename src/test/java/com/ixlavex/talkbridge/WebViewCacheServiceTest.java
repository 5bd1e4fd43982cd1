/*
 * Robolectric tests of how the web view's client answers page requests from a cache built from the
 * site's manifest, kept in the "manifestCache" shared preferences. Each test starts an AppRun,
 * loads the page and runs the services it started before checking anything. The first test asks
 * the CachedWebViewClient for cached and uncached URLs, then starts the cache service a second
 * time and expects the stored entries to be unchanged. The second test serves a temporary site
 * whose manifest's first line ends in "}" after the path, and expects nothing stored.
 */
package com.ixlavex.talkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.webkit.WebResourceResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewCacheServiceTest {

    /**
     * Reads the whole response stream and decodes it as UTF-8, which consumes the stream, so each
     * response can be read only once.
     */
    static String read(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), "UTF-8");
    }

    @Test
    public void thePageFilesAreCachedOnceAndServedFromTheCache() throws Exception {
        AppRun run = AppRun.start();
        run.loadPage();
        // The cache is checked only after the services the page started have run.
        run.runStartedServices();
        WebViewExt webView = run.service.webView;
        CachedWebViewClient client = (CachedWebViewClient) webView.getWebViewClient();

        // Only chat-host.example is served from the cache, and the body must match the sample
        // app.js byte for byte.
        WebResourceResponse js = client.shouldInterceptRequest(webView, "https://chat-host.example/app.js");
        assertEquals("application/javascript", js.getMimeType());
        assertEquals(Files.readString(SiteServer.SAMPLES.toPath().resolve("app.js")), read(js));
        assertEquals("the server's type without one in the manifest", "text/css",
                client.shouldInterceptRequest(webView, "https://chat-host.example/style.css").getMimeType());
        assertEquals("text/html", client.shouldInterceptRequest(webView, "https://chat-host.example/").getMimeType());
        // A null from shouldInterceptRequest leaves the request to the web view's own loading.
        assertNull("not in the manifest", client.shouldInterceptRequest(webView, "https://chat-host.example/other.js"));
        assertNull("another host", client.shouldInterceptRequest(webView, "https://chatapp.example/app.js"));

        SharedPreferences prefs = run.service.getSharedPreferences("manifestCache", 0);
        Map<String, ?> before = prefs.getAll();
        // Reset before the second startCacheService call, which the test expects to run the cache
        // pass again.
        run.service.cacheServiceStarted = false;
        run.service.startCacheService();
        run.runStartedServices();
        // Equal maps mean the second pass left every stored entry as it was.
        assertEquals("an unchanged manifest fetches nothing", before, prefs.getAll());
    }

    @Test
    public void aFileWithoutItsExpectedEndingCachesNothing() throws Exception {
        Path dir = Files.createTempDirectory("site");
        Files.writeString(dir.resolve("manifest.androidcache"), "application/javascript /app.js }\n/style.css\n");
        Files.writeString(dir.resolve("app.js"), "var a = 1;");
        Files.writeString(dir.resolve("style.css"), "p {}");
        // The finally block stops this server and clears AppRun.site, so the temporary site does
        // not reach later tests.
        AppRun.site = new SiteServer(dir.toFile());
        try {
            AppRun run = AppRun.start();
            run.loadPage();
            run.runStartedServices();
            SharedPreferences prefs = run.service.getSharedPreferences("manifestCache", 0);
            // "{}" is how an empty map prints. The second manifest line, "/style.css", is not
            // stored either.
            assertEquals("{}", prefs.getAll().toString());
        } finally {
            AppRun.site.stop();
            AppRun.site = null;
        }
    }
}
