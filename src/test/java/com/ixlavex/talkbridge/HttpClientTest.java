/*
 * Tests HttpClient against an in-process JDK HttpServer on a free loopback port. The server echoes
 * the request method and body, answering 404 for "/missing" and 200 for every other path, so
 * success can be checked both ways. The second test runs StringRequestTask and RequestTask against
 * the test site server and checks the bodies or nulls that reach their callbacks.
 */
package com.ixlavex.talkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Test
    public void getAndPostReportTheBodyAndWhetherTheStatusWas200() throws Exception {
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            // Passing body.length sends a fixed-length response that matches the bytes written
            // below.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        echo.start();
        String base = "http://127.0.0.1:" + echo.getAddress().getPort();
        try {
            HttpClient get = HttpClient.get(base + "/a", 2000);
            assertTrue(get.success);
            // A GET has an empty body, so the echo is "GET " with a trailing space.
            assertEquals("GET ", get.body.toString());

            HashMap<String, String> form = new HashMap<String, String>();
            form.put("nick", "ala ma kota");
            HttpClient post = HttpClient.post(base + "/a", form, 2000);
            assertTrue(post.success);
            // The form is sent URL-encoded, so the spaces in "ala ma kota" arrive as "+".
            assertEquals("POST nick=ala+ma+kota", post.body.toString());

            // The overload without a timeout and a post with timeout 0 both report failure on a
            // 404.
            assertFalse(HttpClient.get(base + "/missing").success);
            assertFalse(HttpClient.post(base + "/missing", form, 0).success);
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            echo.stop(0);
        }
    }

    @Test
    public void requestTasksHandTheBodyOrNullToTheirCallback() throws Exception {
        AppRun.startSite();
        // The lambdas cannot assign local variables, so the results go into array slots.
        final String[] got = new String[4];
        new StringRequestTask("http://talkbridge.example/androidData.json", r -> got[0] = r).execute();
        new StringRequestTask("http://talkbridge.example/nothing.json", r -> got[1] = r).execute();
        new RequestTask("http://talkbridge.example/androidData.json", new HashMap<String, String>(), r -> got[2] = r).execute();
        new RequestTask("http://talkbridge.example/nothing.json", new HashMap<String, String>(), r -> got[3] = r).execute();
        // Waits for the four tasks and runs their callbacks on the main looper before the checks.
        AppRun.idle();
        assertTrue(got[0].contains("admob-keywords"));
        // A path the site does not serve hands null to the callback.
        assertNull(got[1]);
        assertTrue(got[2].contains("admob-keywords"));
        assertNull(got[3]);
    }
}
