/*
 * Stand-in for Play services' binder proxy: holds the remote IBinder and its descriptor.
 */
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;

public class yk implements IInterface {
    private final IBinder a;
    private final String b;

    protected yk(IBinder binder, String descriptor) {
        a = binder;
        b = descriptor;
    }

    public IBinder asBinder() {
        return a;
    }
}
