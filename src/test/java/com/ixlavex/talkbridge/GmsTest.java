/*
 * Tests Storage and IObjectWrapper.Stub.asInterface under Robolectric. The first test writes a
 * default account id "7" with its account and options entries directly into the sign-in
 * preferences, then checks reading, failed parsing and clearing through Storage.
 */
package com.ixlavex.talkbridge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;

import com.google.android.gms.auth.api.signin.a.Storage;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapperProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GmsTest {

    @Test
    public void theDefaultSignInAccountIsReadAndCleared() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
        // commit() finishes these writes before Storage reads them.
        prefs.edit().putString("defaultGoogleSignInAccount", "7")
                .putString("googleSignInAccount:7", "{\"id\":\"7\",\"email\":\"ala@example.com\"}")
                .putString("googleSignInOptions:7", "{}").commit();
        Storage storage = Storage.getInstance(context);
        assertNotNull(storage.getDefaultAccount());

        // The default id stays in place, but account JSON that does not parse makes
        // getDefaultAccount return null.
        prefs.edit().putString("googleSignInAccount:7", "{broken").commit();
        assertNull("a stored account that does not parse", storage.getDefaultAccount());

        storage.clearDefaultAccount();
        // All three entries are gone because clearDefaultAccount built both per-account keys from
        // id 7.
        assertTrue(prefs.getAll().isEmpty());
        assertNull(storage.getDefaultAccount());
    }

    @Test
    public void theObjectWrapperLookupFindsTheLocalObjectOrMakesAProxy() {
        // asInterface maps null to null, a local Stub to itself and any other binder to an
        // ObjectWrapperProxy around that binder.
        assertNull(IObjectWrapper.Stub.asInterface(null));
        IObjectWrapper.Stub local = new IObjectWrapper.Stub();
        assertSame(local, IObjectWrapper.Stub.asInterface(local));
        Binder remote = new Binder();
        IObjectWrapper proxy = IObjectWrapper.Stub.asInterface(remote);
        assertTrue(proxy instanceof ObjectWrapperProxy);
        assertSame(remote, proxy.asBinder());
    }
}
