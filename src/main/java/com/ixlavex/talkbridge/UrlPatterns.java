/*
 * Case-insensitive patterns that match a whole MIME type string and recognize the app's own web
 * URLs.
 */
package com.ixlavex.talkbridge;

import java.util.regex.Pattern;

public class UrlPatterns {

    public static final Pattern MIME_TYPE_PATTERN = Pattern.compile("^[+\\-\\w]+/[+\\-\\w]+$", Pattern.CASE_INSENSITIVE);
    public static final Pattern SITE_URL_PATTERN = Pattern.compile("^https?://([a-zA-Z0-9_]+.)?(chatapp|chat).*", Pattern.CASE_INSENSITIVE);

}
