package com.ixlavex.talkbridge;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpClient {
    /**
     * Filled by get and post from the response body, even when the status is not 200, as long as
     * the stream can be read.
     */
    public ByteArrayOutputStream body = null;
    /**
     * True only for status 200; any exception during the request leaves it false.
     */
    public boolean success = false;
    public String contentType;

    /**
     * Releases the body buffer; a null body is skipped.
     */
    void close() {
        if (this.body != null) {
            try {
                this.body.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Never returns null: failures are reported through success and a possibly partial body. A
     * timeout of zero or less keeps the connection defaults.
     */
    public static HttpClient get(String url, int timeout) {
        HttpClient client = new HttpClient();
        client.body = new ByteArrayOutputStream();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (timeout > 0) {
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
            }
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "chatnow-official-app-android");
            conn.setRequestProperty("user-agent", "chatnow-official-app-android");
            conn.setRequestProperty("useragent", "chatnow-official-app-android");
            // The status is read before the body, because getInputStream throws on error statuses
            // and success must already be set by then.
            client.success = conn.getResponseCode() == 200;
            client.contentType = conn.getContentType();
            // For non-200 responses this call usually throws, which leaves the body empty and
            // success false.
            IoHelper.copyStream(client.body, conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            client.success = false;
        }
        return client;
    }

    /**
     * Uses no explicit timeout.
     */
    public static HttpClient get(String url) {
        return get(url, 0);
    }

    /**
     * Sends params as a form-encoded body. As with get, it never returns null and reports failure
     * through success.
     */
    public static HttpClient post(String url, HashMap<String, String> params, int timeout) {
        HttpClient client = new HttpClient();
        client.body = new ByteArrayOutputStream();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            if (timeout > 0) {
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "chatnow-official-app-android");
            conn.setRequestProperty("user-agent", "chatnow-official-app-android");
            conn.setRequestProperty("useragent", "chatnow-official-app-android");
            // The body has to be written and the stream closed before getResponseCode, since
            // reading the status sends the request.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(buildQuery(params));
            writer.flush();
            writer.close();
            os.close();
            client.success = conn.getResponseCode() == 200;
            client.contentType = conn.getContentType();
            IoHelper.copyStream(client.body, conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            client.success = false;
        }
        return client;
    }

    /**
     * Joins the entries as key=value pairs separated by "&", in HashMap iteration order. For
     * example, {a: "x y"} becomes "a=x+y". An empty map gives an empty string. A null key or value
     * makes URLEncoder throw.
     */
    private static String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> pair : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
