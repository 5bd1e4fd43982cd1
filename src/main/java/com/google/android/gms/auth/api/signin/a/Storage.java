/*
 * Reads and clears the default sign-in account kept in the private SharedPreferences file
 * "com.google.android.gms.signin". The "defaultGoogleSignInAccount" entry holds an account id, and
 * that account's JSON and options sit under keys built by buildKey from that id. One instance per
 * process is made under a static lock, and each read or remove of a preference takes the
 * per-instance prefsLock.
 */
package com.google.android.gms.auth.api.signin.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.ad;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public final class Storage {
    /**
     * Guards creation of the singleton. The per-instance prefsLock guards preference access.
     */
    private static final Lock instanceLock = new ReentrantLock();
    private static Storage instance;
    private final Lock prefsLock = new ReentrantLock();
    private final SharedPreferences prefs;

    private Storage(Context context) {
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static Storage getInstance(Context context) {
        ad.a(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                // The application context is kept rather than the caller's, and later calls get
                // this first instance whatever context they pass.
                instance = new Storage(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    private static String buildKey(String prefix, String accountId) {
        // For example, buildKey("googleSignInAccount", "7") gives "googleSignInAccount:7".
        return prefix + ":" + accountId;
    }

    private final String getValue(String key) {
        this.prefsLock.lock();
        try {
            // A key that is not stored gives null.
            return this.prefs.getString(key, null);
        } finally {
            this.prefsLock.unlock();
        }
    }

    private final void removeValue(String key) {
        this.prefsLock.lock();
        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            this.prefs.edit().remove(key).apply();
        } finally {
            this.prefsLock.unlock();
        }
    }

    private final GoogleSignInAccount getAccount(String accountId) {
        // A null or empty id, as when no default is stored, gives null without a second lookup.
        if (!TextUtils.isEmpty(accountId)) {
            String json = getValue(buildKey("googleSignInAccount", accountId));
            if (json != null) {
                try {
                    // Stored JSON that throws JSONException is treated like a missing entry, and
                    // the method returns null.
                    return GoogleSignInAccount.a(json);
                } catch (JSONException e) {
                }
            }
        }
        return null;
    }

    public final GoogleSignInAccount getDefaultAccount() {
        // Two lookups: the default entry gives the id, then that id's account entry gives the
        // account.
        return getAccount(getValue("defaultGoogleSignInAccount"));
    }

    public final void clearDefaultAccount() {
        // The id must be read before the default entry is removed, because the per-account keys
        // are built from it.
        String accountId = getValue("defaultGoogleSignInAccount");
        removeValue("defaultGoogleSignInAccount");
        // With no default id, only the default entry goes, and other accounts' entries are left
        // untouched.
        if (!TextUtils.isEmpty(accountId)) {
            removeValue(buildKey("googleSignInAccount", accountId));
            removeValue(buildKey("googleSignInOptions", accountId));
        }
    }
}
