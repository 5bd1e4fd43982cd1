/*
 * Shows the page's JavaScript alert and confirm calls as native dialogs on the current activity,
 * and forwards load progress to the foreground service. Each progress update is also stored on the
 * WebViewExt, which is then asked whether loading has finished. Prompts go back to the WebView's
 * default handling, and console messages are swallowed.
 */
package com.ixlavex.talkbridge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class DialogChromeClient extends WebChromeClient {

	String title = "6obcy";

	@Override
	public void onProgressChanged (WebView view, int progress) {
		// Progress that arrives within 250 ms of the view's lastActivity stamp is dropped
		// entirely; onReceivedError sets that stamp before its delayed reload.
		if (!(System.currentTimeMillis() - ((WebViewExt) view).lastActivity < 250)) {
			if (WebViewForegroundService.instance != null)
				WebViewForegroundService.instance.sendEvent("wv-loading-progress", "progress", progress);
			((WebViewExt) view).loadProgress = progress;
			((WebViewExt) view).notifyLoadingFinished();
		}
	}
	
	/**
	 * Returning true marks every console message as handled, so the WebView logs none of them.
	 */
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		return true;
	}
	
	@Override 
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) { 
		// Without an activity no dialog is shown and the alert is confirmed at once.
		if (MainActivity.instance != null) {
			// The dialog cannot be cancelled, so pressing OK is the only way the waiting alert
			// call returns.
			new AlertDialog.Builder(MainActivity.instance).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() { 
			         public void onClick(DialogInterface dialog, int which) {
			        	 result.confirm();
			         }
				}).create().show();
		} else {
			Log.v("6obcyMain", "Alert without context: " + message);
			result.confirm();
		}
		// Returning true tells the WebView that this client owns the dialog, which is why every
		// path must confirm or cancel the result.
		return true; 
	}
	
	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
		
	}

	@Override 
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) { 
		if (MainActivity.instance != null) {
			new AlertDialog.Builder(MainActivity.instance).setTitle(title).setMessage(message)
			.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() { 
		         public void onClick(DialogInterface dialog, int which) {
		        	 result.confirm();
		         }
		    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
		         public void onClick(DialogInterface dialog, int which) { 
		        	 result.cancel();
		         } 
		    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
		         public void onCancel(DialogInterface dialog) {
		        	 // Dismissing with back counts as Cancel, as does having no activity, so the
		        	 // script's confirm() gets false.
		        	 result.cancel();
		         }
		    }).create().show(); 
		} else {
			Log.v("6obcyMain", "Confirm dialog without context: " + message);
			result.cancel();
		}
		return true; 
	}
	
	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
		// Returning false leaves prompt() to the WebView's default handling.
		return false;
	}

}
