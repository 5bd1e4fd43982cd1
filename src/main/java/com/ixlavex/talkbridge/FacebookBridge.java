/*
 * Exposes a login session to page script. Login and token calls pass straight to a
 * FacebookSession. A "user-id" request is answered later by posting a JSON reply into whichever
 * WebViewExt is active when the session's callback fires.
 */
package com.ixlavex.talkbridge;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public class FacebookBridge {

	public FacebookSession fb = null;

	public FacebookBridge(){
		fb = new FacebookSession();
	}

	/**
	 * Prefers the foreground service's web view and falls back to the activity's; returns null
	 * when neither exists.
	 */
	protected WebViewExt getActiveWebView() {
		WebViewExt serviceWebView = null;
		if (WebViewForegroundService.instance != null) {
			serviceWebView = WebViewForegroundService.instance.getWebView();
		}
		WebViewExt activityWebView = null;
		if (MainActivity.instance != null) {
			activityWebView = MainActivity.instance.findViewById(R.id.foregoundServiceWebView);
		}
		return (serviceWebView != null || activityWebView != null) ? serviceWebView != null ? serviceWebView : activityWebView : null;
	}

	@JavascriptInterface
	public void setData(String key, String value) {
		
	}

	@JavascriptInterface
	public void javascriptCFacebookObjectInitialized() {
		if (getActiveWebView() != null) getActiveWebView().askApplicationInfo();
	}

	@JavascriptInterface
	public void login() {
		fb.login();
	}

	@JavascriptInterface
	public String getAccessToken() {
		return fb.getAccessToken();
	}

	@JavascriptInterface
	public void request(final String requestId, String name) {
		// Only the "user-id" name is handled; any other name gets no reply.
		if (name.equals("user-id")) {
			requestUserId(requestId);
		}
	}

	public void requestUserId(final String requestId) {
		fb.requestUser(new FacebookSession.FacebookLoginCallback() {
			@Override
			public void onResult(String error, Integer status, String body) {
				// The reply carries requestID so the page can match it to its request; the
				// callback's error argument is sent as userID, status as resultCode and body as
				// addInfo.
				try {
					JSONObject json = new JSONObject();
					json.put("requestID", requestId);
					json.put("resultCode", status);
					json.put("addInfo", body);
					json.put("userID", error);
					json.put("accessToken", fb.getAccessToken());				
					if (getActiveWebView() != null) getActiveWebView().sendJavaResponse(json.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
