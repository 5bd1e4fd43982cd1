/*
 * Methods called from page script write talk state into the shared TalkCache, read and write a
 * JSON key-value store through JsonCacheTask, and route page events to the activity's controller
 * and the foreground service. What setTalkCacheUp and setTalkCacheUpThac store is read back by
 * getTalkCacheJSON, but only while TalkCache still counts the talk as ongoing. Parse errors are
 * printed and otherwise ignored.
 */
package com.ixlavex.talkbridge;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {

	WebViewExt webView;

	JsBridge(WebViewExt wv) {
		webView = wv;
	}

	/**
	 * Requires the WebView to have been created with an AppContext, whose talkCache every talk
	 * method below uses; any other context makes the cast fail.
	 */
	private AppContext getAppContext() {
		return (AppContext) webView.getContext();
	}

	private TalkCache getTalkCache() {
		return getAppContext().talkCache;
	}

	@JavascriptInterface
	public boolean internalSelectLocation() {
		return true;
	}

	@JavascriptInterface
	public boolean isNativeLogLayoutView() {
		return false;
	}

	@JavascriptInterface
	public String getInviterLinkName() {
		// Returns the text "false", not a boolean, when no activity exists.
		return MainActivity.instance != null ? MainActivity.instance.linkPath : "false";
	}

	@JavascriptInterface
	public String getExternalDataStorageJsonString() {
		JSONObject json = JsonCacheTask.readCache();
		// A null cache becomes "{}" so the page always receives parseable JSON.
		return json == null ? "{}" : json.toString();
	}

	@JavascriptInterface
	public void setExternalDataStorageKeyString(String key, String data) {
		JsonCacheTask.submit(key, data);
	}

	@JavascriptInterface
	public void setTopicWasFirstInTalk(boolean once) {
		getTalkCache().setTopicOnce(once);
	}

	@JavascriptInterface
	public void setTopicLastTimeUse(long last) {
		getTalkCache().setTopicLastTime(last);
	}

	@JavascriptInterface
	public void setAlreadyReported(boolean once) {
		getTalkCache().setThacReported(once);
	}

	@JavascriptInterface
	public void clearTalkCacheBuf() {
		
	}

	@JavascriptInterface
	public void setTalkCacheUp(String host, String port, String sessId, String encoded, boolean once) {
		String ckey = "";
		Long cid = 0L;
		JSONObject json = null;
		// If encoded is not JSON, nothing is stored; if it parses but lacks ckey or cid, that
		// field keeps its default ("" or 0) and is stored anyway.
		try {
			json = new JSONObject(encoded);
			ckey = json.getString("ckey");
			cid = json.getLong("cid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json != null) {
			getTalkCache().startTalk(ckey, cid, host, port, once);
			getTalkCache().setLastConnId(sessId);
		}
	}

	@JavascriptInterface
	public void setTalkCacheUpThac(String encoded) {
		String ckey = "";
		Long cid = 0L;
		Long nextCeid = 0L;
		Long lastSeid = 0L;
		JSONObject json = null;
		// Same partial-parse rule as setTalkCacheUp: missing fields keep their empty or zero
		// defaults, and setLastSeid then ignores a value that is not above the stored one.
		try {
			json = new JSONObject(encoded);
			ckey = json.getString("ckey");
			cid = json.getLong("cid");
			JSONObject history = json.getJSONObject("history");
			nextCeid = history.getLong("nextIndex");
			lastSeid = history.getLong("lastSeid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json != null) {
			getTalkCache().setNextCeid(nextCeid);
			getTalkCache().setLastSeid(lastSeid);
			getTalkCache().setCkey(ckey);
			getTalkCache().setCid(cid);
		}
	}

	@JavascriptInterface
	public String getTalkCacheJSON() {
		// Passing true applies the inactivity cutoff, so a stale talk reports only active:false.
		boolean ongoing = getTalkCache().isThacOngoing(true);
		String json = "null";
		try {
			JSONObject cache = new JSONObject();
			cache.put("active", ongoing);
			if (ongoing) {
				cache.put("host", getTalkCache().getLastHost());
				cache.put("port", getTalkCache().getLastPort());
				cache.put("conn_id", getTalkCache().getLastConnId());
				cache.put("startedTime", getTalkCache().getThacStartedTime());
				// history and json-thac are nested as JSON strings, not objects, so the page has
				// to parse them a second time.
				cache.put("history", getTalkCache().getLogJson().toString());
				cache.put("topicOnceInTalk", getTalkCache().isTopicOnce());
				cache.put("topicLastTime", getTalkCache().getTopicLastTime());
				cache.put("alreadyReported", getTalkCache().isThacReported());
				JSONObject jsonThac = new JSONObject();
				jsonThac.put("cid", getTalkCache().getCid());
				jsonThac.put("ckey", getTalkCache().getCkey());
				JSONObject jsonHistory = new JSONObject();
				// allocateCeid advances the stored counter, so each call hands out a fresh index:
				// with 5 stored, nextIndex is 5 and 6 is saved.
				jsonHistory.put("nextIndex", getTalkCache().allocateCeid());
				jsonHistory.put("lastSeid", getTalkCache().getLastSeid());
				jsonThac.put("history", jsonHistory);
				cache.put("json-thac", jsonThac.toString());
			}
			json = cache.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			json = "null";
		}
		return json;
	}

	@JavascriptInterface
	public void pushTalkCacheEvent(String msg) {
		getTalkCache().pushEvent(msg);
	}

	@JavascriptInterface
	public void bridgeEvent(String data) {
		if (data != null) {
			try {
				JSONObject json = new JSONObject(data);
				if (json != null && json.has("type")) {
					String type = json.getString("type");
					// Without ptype the event goes to both receivers, activity first.
					String ptype = "both";
					if (json.has("ptype")) {
						ptype = json.getString("ptype");
					}
					if (json != null && type != null) {
						BridgeListener controller = null;
						if (MainActivity.instance != null) {
							controller = (BridgeListener) MainActivity.instance.controller;
						}
						BridgeListener service = WebViewForegroundService.instance;
						// Routing by ptype: both and both-service-first call each receiver that
						// exists, in the named order; service-pref and activity-pref call only the
						// preferred one and fall back to the other when it is absent; the -only
						// values call just that one; an unknown ptype reaches no one. For example,
						// service-pref with no service running goes to the controller.
						if (ptype.equals("both")) {
							if (controller != null)
								controller.dispatch(type, json);
							if (service != null)
								service.dispatch(type, json);
						} else if (ptype.equals("both-service-first")) {
							if (service != null)
								service.dispatch(type, json);
							if (controller != null)
								controller.dispatch(type, json);
						} else if (ptype.equals("service-pref")) {
							if (service != null)
								service.dispatch(type, json);
							else if (controller != null)
								controller.dispatch(type, json);
						} else if (ptype.equals("activity-pref")) {
							if (controller != null)
								controller.dispatch(type, json);
							else if (service != null)
								service.dispatch(type, json);
						} else if (ptype.equals("service-only") && service != null) {
							service.dispatch(type, json);
						} else if (ptype.equals("activity-only") && controller != null) {
							controller.dispatch(type, json);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
