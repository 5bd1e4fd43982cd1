package com.google.android.gms.auth.api.signin.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.ad;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public final class a_2 {
    /**
     * Guards creation of the singleton. The per-instance lock c guards preference access.
     */
    private static final Lock a = new ReentrantLock();
    private static a_2 b;
    private final Lock c = new ReentrantLock();
    private final SharedPreferences d;

    private a_2(Context context) {
        this.d = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * A single instance built from the application context, so a caller's Activity is not kept
     * alive.
     */
    public static a_2 a(Context context) {
        ad.a(context);
        a.lock();
        try {
            if (b == null) {
                b = new a_2(context.getApplicationContext());
            }
            a_2 storage = b;
            return storage;
        } finally {
            a.unlock();
        }
    }

    /**
     * Builds a key of the form "prefix:id", for example "googleSignInAccount:42".
     */
    private static String a(String prefix, String accountId) {
        StringBuilder sb = new StringBuilder(((String.valueOf(prefix).length() + String.valueOf(":").length()) + String.valueOf(accountId).length()));
        sb.append(prefix).append(":").append(accountId);
        return sb.toString();
    }

    private final String b(String key) {
        this.c.lock();
        try {
            String value = this.d.getString(key, null);
            return value;
        } finally {
            this.c.unlock();
        }
    }

    private final void c(String key) {
        this.c.lock();
        try {
            this.d.edit().remove(key).apply();
        } finally {
            this.c.unlock();
        }
    }

    /**
     * Returns null if the id is empty, nothing is stored, or the stored JSON does not parse.
     */
    private final GoogleSignInAccount a(String accountId) {
        if (!TextUtils.isEmpty(accountId)) {
            String json = b(a("googleSignInAccount", accountId));
            if (json != null) {
                try {
                    return GoogleSignInAccount.a(json);
                } catch (JSONException e) {
                }
            }
        }
        return null;
    }

    public final GoogleSignInAccount a() {
        return a(b("defaultGoogleSignInAccount"));
    }

    /**
     * Removes the default-id pointer first, then the account and options entries under that id. If
     * no default is stored, only the pointer removal happens.
     */
    public final void b() {
        String accountId = b("defaultGoogleSignInAccount");
        c("defaultGoogleSignInAccount");
        if (!TextUtils.isEmpty(accountId)) {
            c(a("googleSignInAccount", accountId));
            c(a("googleSignInOptions", accountId));
        }
    }
}
