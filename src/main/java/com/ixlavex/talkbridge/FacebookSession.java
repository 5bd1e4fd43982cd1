package com.ixlavex.talkbridge;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.FacebookRequestError;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * The page's Facebook login over the Facebook SDK: login with the read permissions from config
 * "fb_permissions" (";"-separated), the current access token and a Graph "me" request.
 */
public class FacebookSession {
	/**
	 * Points at the most recently constructed session.
	 */
	public static FacebookSession instance = null;

	protected CallbackManager callbackManager = CallbackManager.Factory.create();
	/**
	 * How the last login ended: "success", "cancel" or the error message; null before any.
	 */
	public String loginResult = null;

	public interface FacebookLoginCallback {
		public void onResult(String error, Integer status, String body);
	}

	public FacebookSession() {
		instance = this;
	}

	public void login() {
		// Registered on each login on the shared LoginManager; release() removes it.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				loginResult = "success";
			}

			@Override
			public void onCancel() {
				loginResult = "cancel";
			}

			@Override
			public void onError(FacebookException error) {
				loginResult = error.getMessage();
			}
		});
		// Example: "email;public_profile" becomes the list ["email", "public_profile"].
		String permissions = ((App) MainActivity.instance.getApplication()).config.optString("fb_permissions", "");
		// The outcome arrives only through onActivityResult, which must reach callbackManager for
		// loginResult to be set.
		LoginManager.getInstance().logInWithReadPermissions(MainActivity.instance, Arrays.asList(permissions.split(";")));
	}

	/**
	 * Returns null when no one is logged in.
	 */
	public String getAccessToken() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		return token == null ? null : token.getToken();
	}

	/**
	 * Asks Graph for "me". The callback gets the error message (null on success), the HTTP status
	 * and the raw response body.
	 */
	public void requestUser(final FacebookLoginCallback callback) {
		GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				FacebookRequestError error = response.getError();
				// 200 stands for no error; with an error the status is the one the Graph error
				// carries.
				callback.onResult(error == null ? null : error.getErrorMessage(),
						error == null ? 200 : error.getRequestStatusCode(), response.getRawResponse());
			}
		}).executeAsync();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void release() {
		LoginManager.getInstance().unregisterCallback(callbackManager);
	}
}
