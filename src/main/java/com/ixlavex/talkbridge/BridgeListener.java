/*
 * Callback receiving an event type and its full JSON object.
 */
package com.ixlavex.talkbridge;

import org.json.JSONObject;

public interface BridgeListener {
	public void dispatch(String type, JSONObject extras);
}
