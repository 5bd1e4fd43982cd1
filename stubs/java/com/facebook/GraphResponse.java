/*
 * Stand-in for the Facebook SDK's Graph response.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;
    private final FacebookRequestError error;

    GraphResponse(JSONObject object, FacebookRequestError error) {
        this.object = object;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return object;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /**
     * On error this stub gives the error message, not a raw server body.
     */
    public String getRawResponse() {
        return object != null ? object.toString() : error.getErrorMessage();
    }
}
