/*
 * Persists the state of one talk across restarts: scalar fields live in the thac_cache_sp_2
 * preferences, and the talk's event log lives in a SQLite table. Most writes also stamp
 * last-activity, which isThacOngoing(true) uses to expire an idle talk. startTalk opens a talk,
 * and stopTalk closes it and empties the log.
 */
package com.ixlavex.talkbridge;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;

class TalkCache extends SQLiteOpenHelper {

	private SharedPreferences prefs;
	private ContentValues values = new ContentValues();
	private ContentValues logValues = new ContentValues();
	
	public TalkCache(Context context) {
		super(context, "thac_cache_sql_2", null, 2);
		this.prefs = context.getSharedPreferences("thac_cache_sp_2", Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The unique index on ceid makes a second insert with the same ceid fail.
		db.execSQL("CREATE TABLE `client_events` (`time` INTEGER NOT NULL, `ceid` int(11) NOT NULL, `packed` text NOT NULL)");
		db.execSQL("CREATE UNIQUE INDEX `ceid_index` ON `client_events` (ceid)");
		db.execSQL("CREATE TABLE `log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `data` text NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	public long getLastActivity() {
		return prefs.getLong("last-activity", -1);
	}

	/**
	 * Returns the stored counter and saves the next value: from the default 1, successive calls
	 * return 1, 2, 3.
	 */
	public long allocateCeid() {
		long next = prefs.getLong("nextCeid", 1);
		setNextCeid(next + 1);
		return next;
	}
	
	public void setNextCeid(long ceid) {
		prefs.edit()
			.putLong("nextCeid", ceid)
			.putLong("last-activity", System.currentTimeMillis())
			.apply();
	}

	public long getLastSeid() {
		return prefs.getLong("lastSeid", -1);
	}

	public void setLastSeid(long seid) {
		// The stored seid only grows: with 7 stored, 5 is ignored and 9 is saved; the -1 default
		// lets any non-negative first value through.
		if (seid > getLastSeid()) {
			prefs.edit()
				.putLong("lastSeid", seid)
				.putLong("last-activity", System.currentTimeMillis())
				.apply();
		}
	}

	public void startTalk(String ckey, long cid, String host, String port, boolean once) {
		SharedPreferences.Editor e = prefs.edit();
		e.putString("last-host", host);
		e.putString("last-port", port);
		e.putString("ckey", ckey);
		e.putLong("cid", cid);
		e.putLong("last-cid", cid);
		e.putBoolean("thac-ongoing", true);
		e.putLong("thac-started-time", System.currentTimeMillis());
		e.putInt("next_idn", 0);
		// With once true, the topic, photo and reported flags from the earlier talk are kept;
		// otherwise they reset to false.
		if (!once) {
			e.putBoolean("rand-topic-once", false);
			e.putBoolean("profile-photo-once", false);
			e.putBoolean("thac-raported", false);	
		}
		e.putLong("last-activity", System.currentTimeMillis());
		e.apply();
	}

	public void stopTalk() {
		SharedPreferences.Editor e = prefs.edit();
		// Closing resets ckey and cid to sentinel values and drops the log, but leaves host, port
		// and connection id in place and does not stamp last-activity.
		e.putString("ckey", "-1");
		e.putLong("cid", 0);
		e.putBoolean("thac-ongoing", false);
		e.apply();
		clearLog();
	}

	public String getLastHost() {
		return prefs.getString("last-host", "server.chat-host.example");
	}

	public String getLastPort() {
		// A port stored as a non-string makes getString throw, so the int form is tried next, and
		// "7009" is the last fallback.
		try {
			return prefs.getString("last-port", "7009");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return "" + prefs.getInt("last-port", 7009);
			} catch (Exception e2) {
				e2.printStackTrace();
				return "7009";
			}
		}
	}

	public String getLastConnId() {
		return prefs.getString("last-conn-id", "");
	}

	public void setLastConnId(String id) {
		prefs.edit()
			.putString("last-conn-id", id)
			.putLong("last-activity", System.currentTimeMillis())
			.apply();
	}

	public void setCkey(String key) {
		prefs.edit()
			.putString("ckey", key)
			.putLong("last-activity", System.currentTimeMillis())
			.apply();
	}

	public String getCkey() {
		return prefs.getString("ckey", "-1");
	}

	public void setCid(long cid) {
		prefs.edit()
			.putLong("cid", cid)
			.putLong("last-activity", System.currentTimeMillis())
			.apply();
	}

	public long getCid() {
		return prefs.getLong("cid", -1l);
	}

	public long getThacStartedTime() {
		return prefs.getLong("thac-started-time", System.currentTimeMillis());
	}

	/**
	 * When checkTimeout is false the flag alone decides; when it is true, a talk whose last
	 * stamped write was 11 minutes ago, or that was never stamped, reports false even if the flag
	 * is set.
	 */
	public boolean isThacOngoing(boolean checkTimeout) {
		boolean thacOngoing = prefs.getBoolean("thac-ongoing", false);
		if (checkTimeout) {
			// a talk without activity for ten minutes counts as over
			if (getLastActivity() == -1 || System.currentTimeMillis() - getLastActivity() > 10*60*1000) 
				thacOngoing = false;
		}
		return thacOngoing;
	}

	public void setThacReported(boolean reported) {
		prefs.edit()
			.putBoolean("thac-raported", reported)
			.putLong("last-activity", System.currentTimeMillis())
			.apply();
	}

	public boolean isThacReported() {
		return prefs.getBoolean("thac-raported", false);
	}

	public void setTopicOnce(boolean once) {
		prefs.edit()
			.putBoolean("rand-topic-once", once)
			.putLong("last-activity", System.currentTimeMillis())
			.apply();
	}
	
	public void setTopicLastTime(long time) {
		prefs.edit()
			.putLong("rand-topic-last-time", time)
			.putLong("last-activity", System.currentTimeMillis())
			.apply();
	}

	public boolean isTopicOnce() {
		return prefs.getBoolean("rand-topic-once", false);
	}

	public long getTopicLastTime() {
		return prefs.getLong("rand-topic-last-time", System.currentTimeMillis());
	}
	
	/**
	 * A null event is ignored, and insertOrThrow lets a failed insert throw to the caller; the
	 * shared logValues is cleared first so no field from the previous event carries over.
	 */
	public void pushEvent(String packed) {
		if (packed != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			logValues.clear();
			logValues.put("time", System.currentTimeMillis());
			logValues.put("data", packed);
			db.insertOrThrow("log", null, logValues);
			db.close();
		}
	}

	public void clearLog() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from `log`");
		// Resetting the AUTOINCREMENT counter makes ids after a clear start again at 1.
		db.execSQL("delete from `SQLITE_SEQUENCE` WHERE NAME = 'log'");
		db.close();
	}

	/**
	 * Returns null, not an empty array, when the log has no rows; entries come back oldest first.
	 */
	public String[] getLogEntries() {
		String[] result = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("select `data` from `log` order by `id` asc", null);
		if (cursor.getCount() > 0) {
			result = new String[cursor.getCount()];
			int iter = 0;
			while (cursor.moveToNext()) {
				result[iter++] = cursor.getString(0);
			}
		}
		db.close();
		cursor.close();
		return result;
	}

	/**
	 * Wraps getLogEntries so an empty log becomes an empty array; each entry is kept as a string
	 * and is not parsed.
	 */
	public JSONArray getLogJson() {
		String[] entries = getLogEntries();
		JSONArray json = new JSONArray();
		if (entries != null) {
			for (int i=0; i<entries.length; i++) {
				json.put(entries[i]);
			}
		}
		return json;
	}

}
