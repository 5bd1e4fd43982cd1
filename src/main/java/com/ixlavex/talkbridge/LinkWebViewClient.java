/*
 * Keeps in-site navigation inside the WebView and hands other links to an external app, while
 * tracking each page load on the WebViewExt. A page start resets progress and the ready flags; a
 * finish marks the view ready unless an error has already ended the load.
 */
package com.ixlavex.talkbridge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.Callable;

public class LinkWebViewClient extends WebViewClient {

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		((WebViewExt) view).loadProgress = 0;
		((WebViewExt) view).configured = false;
		((WebViewExt) view).loadingFinished = false;
		if (WebViewForegroundService.instance != null)
			WebViewForegroundService.instance.sendEvent("wv-loading-start");
		// A new load cancels any pending task under the "delayed-show-webview" key.
		DelayedTasks.cancel("delayed-show-webview");
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Once onReceivedError has set loadingFinished, the finish of the failed page does not
		// mark the view ready.
		if (!((WebViewExt) view).loadingFinished){
			((WebViewExt) view).ready = true;
			((WebViewExt) view).notifyLoadingFinished();
		}
		
	}

	/**
	 * Marks loading as finished and reloads the failing URL three seconds later. The lastActivity
	 * stamp mutes progress events for a short time.
	 */
	@Override
	public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
		((WebViewExt) view).loadingFinished = true;
		((WebViewExt) view).lastActivity = System.currentTimeMillis();
		DelayedTasks.schedule("reload-after-error", new Callable<Void>() {
			public Void call() {
				view.loadUrl(failingUrl);
				return null;
			}
		}, 3000);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading a URL outside SITE_URL_PATTERN, even when
		// no activity exists to open it; null or matching URLs return false and load in place.
		if (url!=null && !UrlPatterns.SITE_URL_PATTERN.matcher(url).matches()){
			if (MainActivity.instance != null) {
				Uri webpage = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
				if (intent.resolveActivity(MainActivity.instance.getPackageManager()) != null) {
					MainActivity.instance.startActivity(intent);
				} else {
					// When no app handles the link, the digits after the last slash become a
					// profile id: a URL ending in /12345 opens profile.php?id=12345.
					String appUrl = "https://facebook.com/profile.php?id=" + url.replaceFirst(".*/(\\d+)", "$1");
					Uri facebookUri = Uri.parse(appUrl);
					Intent facebookIntent = new Intent(Intent.ACTION_VIEW, facebookUri);
					MainActivity.instance.startActivity(facebookIntent);
				}
			}
			return true;
		} else return false;
	}

	
}
