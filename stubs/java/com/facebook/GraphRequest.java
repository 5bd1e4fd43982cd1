/*
 * Stand-in for the Facebook SDK's Graph request. There is no Graph server here: a "me" request
 * answers from the token's user id, and fails without a token.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * Calls back before returning; the SDK calls back after a background request.
     */
    public void executeAsync() {
        GraphResponse response;
        if (token == null) {
            response = new GraphResponse(null, new FacebookRequestError(400, "An access token is required"));
        } else {
            try {
                response = new GraphResponse(new JSONObject().put("id", token.getUserId()), null);
            } catch (JSONException e) {
                response = new GraphResponse(null, new FacebookRequestError(500, e.getMessage()));
            }
        }
        callback.onCompleted(response.getJSONObject(), response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
