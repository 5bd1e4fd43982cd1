/*
 * Answers page requests from files on the device using a path index kept in the manifestCache
 * preferences. For a request to the one accepted host, the URL path is looked up under a "path:"
 * key. A stored JSON entry names the file and its MIME type, and that file is streamed back as the
 * response. A miss, a parse failure or an absent file returns null, so the WebView loads the
 * resource over the network as usual.
 */
package com.ixlavex.talkbridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedWebViewClient extends LinkWebViewClient {

	SharedPreferences manifestPrefs = null;

	public CachedWebViewClient(WebViewExt wv) {
		manifestPrefs = wv.getContext().getSharedPreferences("manifestCache", Context.MODE_PRIVATE);
	}

	/**
	 * Returns null unless the file exists and the MIME type matches MIME_TYPE_PATTERN; otherwise
	 * the file stream becomes the response body.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected WebResourceResponse openCachedResponse(File f, String mime, String enc) throws FileNotFoundException {
		if (f.exists() && UrlPatterns.MIME_TYPE_PATTERN.matcher(mime).matches()) {
			BufferedInputStream fileStream = new BufferedInputStream(new FileInputStream(f));
			return new WebResourceResponse(mime, enc, fileStream);
		} else {
			return null;
		}		
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return null;
		try {
			URL url = new URL(urlString);
			String path = url.getPath();
			if (!url.getHost().matches("^(chat-host\\.example)$")) return null;
			// Normalizes the lookup key so that, for example, an empty path looks up "path:/".
			if (!path.startsWith("/")) path = "/" + path;
			String cacheValue = manifestPrefs.getString("path:" + path, "no-cache");
			// The "no-cache" default marks a path with no stored entry.
			if (cacheValue.equals("no-cache")) return null;
			JSONObject link = new JSONObject(cacheValue);
			String filePath = link.getString("a-file-path");
			String mime = link.getString("mime-type");
			File f = new File(filePath);

			String enc = "UTF-8";
			return openCachedResponse(f, mime, enc);
		} catch (MalformedURLException | JSONException | FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (!((WebViewExt) view).loadingFinished){
			
		}
	}	

}
