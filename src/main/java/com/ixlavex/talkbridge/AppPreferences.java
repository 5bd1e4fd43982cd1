/*
 * Keeps app settings in private shared preferences named "SystemDataController" and supplies
 * built-in defaults for ad unit ids and ad keywords. The static block fills the default unit map,
 * a JSON string of locations and a server list once per process. Constructing an instance records
 * the first-run time. applyRemoteConfig merges a remote config and stamps the update time that
 * isUpdateDue reads. getAdUnit and getAdKeywords prefer stored values and fall back to the static
 * defaults.
 */
package com.ixlavex.talkbridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences
{
	SharedPreferences prefs;

	/**
	 * Keys match those that applyRemoteConfig writes and getAdUnit builds, so a key with no stored
	 * value falls back to its entry here.
	 */
	private static HashMap<String, String> adUnits = new HashMap<String, String>();
	/**
	 * Single spaces separate the words, so getAdKeywordList yields one token per word for this
	 * default.
	 */
	private static String defaultKeywords = "poznaj nowych ludzi milosc z twojego wojewodztwa kredyt bank chwilowka pieniadze pogadaj porozmawiaj gadu rozmowa nuda gadac miasto zabawa mmo randki znajdz szukaj aplikacje ubrania gry games dating spotkania";
	/**
	 * Built once in the static block; each object has "name", "locative" and "id" strings.
	 */
	private static String locationsJson;

	private static ArrayList<ServerInfo.ServerEntry> serverList = new ArrayList<ServerInfo.ServerEntry>();

	static
	{
		adUnits.put("admob-unit-str-nav-portrait",
			"ca-app-pub-0000000000000000/0000000001");
		adUnits.put("admob-unit-str-nav-landscape",
			"ca-app-pub-0000000000000000/0000000002");
		adUnits.put("admob-unit-str-nav-interstitial",
			"ca-app-pub-0000000000000000/0000000003");

		adUnits.put("admob-unit-str-webview-portrait",
			"ca-app-pub-0000000000000000/0000000001");
		adUnits.put("admob-unit-str-webview-landscape",
			"ca-app-pub-0000000000000000/0000000002");
		adUnits.put("admob-unit-str-webview-interstitial",
			"ca-app-pub-0000000000000000/0000000003");

		JSONArray locations = new JSONArray();
		// A null locative makes org.json drop the key, so this entry has no "locative" field.
		locations.put(locationJson("Cała Polska", null, "0"));
		locations.put(locationJson("Poza Polską", "Poza Polską", "17"));
		locations.put(locationJson("Dolnośląskie", "Dolnośląskim", "2"));
		locations.put(locationJson("Kujawsko-pomorskie",
			"Kujawsko-pomorskim", "4"));
		locations.put(locationJson("Lubelskie", "Lubelskim", "6"));
		locations.put(locationJson("Lubuskie", "Lubuskim", "8"));
		locations.put(locationJson("Łódzkie", "Łódzkim", "10"));
		locations.put(locationJson("Małopolskie", "Małopolskim", "12"));
		locations.put(locationJson("Mazowieckie", "Mazowieckim", "14"));
		locations.put(locationJson("Opolskie", "Opolskim", "16"));
		locations.put(locationJson("Podkarpackie", "Podkarpackim", "3"));
		locations.put(locationJson("Podlaskie", "Podlaskim", "1"));
		locations.put(locationJson("Pomorskie", "Pomorskim", "5"));
		locations.put(locationJson("Śląskie", "Śląskim", "7"));
		locations.put(locationJson("Świętokrzyskie", "Świętokrzyskim", "9"));
		locations.put(locationJson("Warmińsko-mazurskie",
			"Warmińsko-mazurskim", "11"));
		locations.put(locationJson("Wielkopolskie", "Wielkopolskim", "13"));
		locations.put(locationJson("Zachodniopomorskie",
			"Zachodniopomorskim", "15"));

		locationsJson = locations.toString();

		// Sixteen entries on one host, ports 7001 to 7017 except 7009.
		addServer("server.talkbridge.example", "7001");
		addServer("server.talkbridge.example", "7002");
		addServer("server.talkbridge.example", "7003");
		addServer("server.talkbridge.example", "7004");

		addServer("server.talkbridge.example", "7005");
		addServer("server.talkbridge.example", "7006");
		addServer("server.talkbridge.example", "7007");
		addServer("server.talkbridge.example", "7008");

		addServer("server.talkbridge.example", "7010");
		addServer("server.talkbridge.example", "7011");
		addServer("server.talkbridge.example", "7012");
		addServer("server.talkbridge.example", "7013");

		addServer("server.talkbridge.example", "7014");
		addServer("server.talkbridge.example", "7015");
		addServer("server.talkbridge.example", "7016");
		addServer("server.talkbridge.example", "7017");
	}

	private static void addServer(String host, String port)
	{
		serverList.add(new ServerInfo.ServerEntry(host, port));
	}

	/**
	 * On JSONException the trace is printed and null is returned instead of a partly filled
	 * object.
	 */
	private static JSONObject locationJson(String name, String locative, String id)
	{
		JSONObject o = null;

		try
		{
			o = new JSONObject();
			o.put("name", name);
			o.put("locative", locative);
			o.put("id", id);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			o = null;
		}

		return o;
	}

	/**
	 * Stores the current time under "firtimerun" only when that key is absent or 0, so the first
	 * construction wins. commit() writes synchronously.
	 */
	AppPreferences(Context currentContext)
	{
		prefs = currentContext.getSharedPreferences("SystemDataController",
			Context.MODE_PRIVATE);

		if(prefs.getLong("firtimerun", 0) == 0)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("firtimerun", System.currentTimeMillis());
			editor.commit();
		}
	}

	/**
	 * A missing stamp counts as a first run 7 * 24 * 3600 * 1000 = 604800000 ms (one week) ago, so
	 * the result is then exactly that value.
	 */
	public long getTimeSinceFirstRun()
	{
		long currentTime = System.currentTimeMillis();
		long firstRunTime = prefs.getLong("firtimerun", 0);

		if(firstRunTime == 0)
		{
			firstRunTime = currentTime - 7 * 24 * 3600 * 1000;
		}

		return currentTime - firstRunTime;
	}

	/**
	 * True when nothing is stamped or the stamp is more than 7200000 ms (two hours) old; at
	 * exactly two hours it returns false.
	 */
	public boolean isUpdateDue()
	{
		return !prefs.contains("update-last-time")
			|| System.currentTimeMillis()
				- prefs.getLong("update-last-time", 0) > 2 * 60 * 60 * 1000;
	}

	/**
	 * All writes share one editor. A JSONException from a wrongly typed value propagates before
	 * commit, so nothing from that call is saved and the update time stays old.
	 */
	public void applyRemoteConfig(JSONObject remoteConfig) throws JSONException
	{
		SharedPreferences.Editor editor = prefs.edit();

		// Each section applies only when its flag is present and true.
		boolean adKeywordsFromJson = remoteConfig.has("admob-keywords-from-json") == true
			&& remoteConfig.getBoolean("admob-keywords-from-json") == true;
		boolean adUnitsFromJson = remoteConfig.has("admob-units-from-json") == true
			&& remoteConfig.getBoolean("admob-units-from-json") == true;

		// A missing or blank "admob-keywords" removes the stored value, which restores
		// defaultKeywords.
		if(adKeywordsFromJson == true)
		{
			String adKeywords = remoteConfig.has("admob-keywords") ? remoteConfig
				.getString("admob-keywords") : null;

			if(adKeywords != null && adKeywords.trim().length() > 0)
			{
				editor.putString("ad-keywords", adKeywords);
			}
			else
			{
				editor.remove("ad-keywords");
			}
		}

		if(adUnitsFromJson == true)
		{
			JSONObject admobUnits = remoteConfig.has("admob-units") ? remoteConfig
				.getJSONObject("admob-units") : null;

			if(admobUnits != null)
			{
				JSONObject nativeAdsUnits = admobUnits.has("native") ? admobUnits
					.getJSONObject("native") : null;
				JSONObject webViewAdsUnits = admobUnits
					.has("webview") ? admobUnits.getJSONObject("webview")
					: null;

				if(nativeAdsUnits != null)
				{
					String nativeInterstitialUnitId = nativeAdsUnits
						.has("interstitial") ? nativeAdsUnits
						.getString("interstitial") : null;
					String nativeLandscapeUnitId = nativeAdsUnits
						.has("landscape") ? nativeAdsUnits
						.getString("landscape") : null;
					String nativePortraitUnitId = nativeAdsUnits
						.has("portrait") ? nativeAdsUnits.getString("portrait")
						: null;

					// Ids are written only when non-blank; a blank or missing id keeps any earlier
					// stored id instead of reverting to the default. The webview block follows the
					// same rule.
					if(nativePortraitUnitId != null
						&& nativePortraitUnitId.trim().length() > 0)
					{
						editor.putString("admob-unit-str-nav-portrait",
							nativePortraitUnitId);
					}

					if(nativeLandscapeUnitId != null
						&& nativeLandscapeUnitId.trim().length() > 0)
					{
						editor.putString("admob-unit-str-nav-landscape",
							nativeLandscapeUnitId);
					}

					if(nativeInterstitialUnitId != null
						&& nativeInterstitialUnitId.trim().length() > 0)
					{
						editor.putString("admob-unit-str-nav-interstitial",
							nativeInterstitialUnitId);
					}
				}

				if(webViewAdsUnits != null)
				{
					String webviewPortraitUnitId = webViewAdsUnits
						.has("portrait") ? webViewAdsUnits
						.getString("portrait") : null;
					String webviewLandscapeUnitId = webViewAdsUnits
						.has("landscape") ? webViewAdsUnits
						.getString("landscape") : null;
					String webviewInterstitialUnitId = webViewAdsUnits
						.has("interstitial") ? webViewAdsUnits
						.getString("interstitial") : null;

					if(webviewPortraitUnitId != null
						&& webviewPortraitUnitId.trim().length() > 0)
					{
						editor.putString("admob-unit-str-webview-portrait",
							webviewPortraitUnitId);
					}

					if(webviewLandscapeUnitId != null
						&& webviewLandscapeUnitId.trim().length() > 0)
					{
						editor.putString("admob-unit-str-webview-landscape",
							webviewLandscapeUnitId);
					}

					if(webviewInterstitialUnitId != null
						&& webviewInterstitialUnitId.trim().length() > 0)
					{
						editor.putString("admob-unit-str-webview-interstitial",
							webviewInterstitialUnitId);
					}
				}
			}
		}

		// Stamped on every completed call, even with both flags off.
		editor.putLong("update-last-time", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * The key is "admob-unit-str-" + ("nav" or "webview") + "-" + unit. For example, navShell
	 * false with "interstitial" gives "admob-unit-str-webview-interstitial". A stored id wins over
	 * the default, and a unit with neither yields null.
	 */
	String getAdUnit(boolean navShell, String unit)
	{
		StringBuilder adStr = new StringBuilder();

		adStr.append("admob-unit-str-");
		adStr.append(navShell ? "nav" : "webview");
		adStr.append("-");
		adStr.append(unit);

		return prefs.getString(adStr.toString(), adUnits.get(adStr.toString()));
	}

	String getAdKeywords()
	{
		return prefs.getString("ad-keywords", defaultKeywords);
	}

	String[] getAdKeywordList()
	{
		// Every character other than a lowercase ASCII letter or digit separates tokens. Adjacent
		// separators give empty elements, while String.split drops trailing empty ones.
		return getAdKeywords().split("[^a-z0-9]");
	}
}
