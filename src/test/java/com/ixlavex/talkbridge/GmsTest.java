package com.ixlavex.talkbridge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;

import com.google.android.gms.a.a_2;
import com.google.android.gms.a.b;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GmsTest {

    @Test
    public void theDefaultSignInAccountIsReadAndCleared() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
        prefs.edit().putString("defaultGoogleSignInAccount", "7")
                .putString("googleSignInAccount:7", "{\"id\":\"7\",\"email\":\"ala@example.com\"}")
                .putString("googleSignInOptions:7", "{}").commit();
        com.google.android.gms.auth.api.signin.a.a_2 storage = com.google.android.gms.auth.api.signin.a.a_2.a(context);
        assertNotNull(storage.a());

        prefs.edit().putString("googleSignInAccount:7", "{broken").commit();
        assertNull("a stored account that does not parse", storage.a());

        storage.b();
        assertTrue(prefs.getAll().isEmpty());
        assertNull(storage.a());
    }

    @Test
    public void theObjectWrapperLookupFindsTheLocalObjectOrMakesAProxy() {
        assertNull(a_2.a_3.a(null));
        a_2.a_3 local = new a_2.a_3();
        assertSame(local, a_2.a_3.a(local));
        Binder remote = new Binder();
        a_2 proxy = a_2.a_3.a(remote);
        assertTrue(proxy instanceof b);
        assertSame(remote, proxy.asBinder());
    }
}
