/*
 * Stand-in for Play services' binder proxy: holds the remote IBinder and its descriptor.
 */
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;

public class yk implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected yk(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    public IBinder asBinder() {
        return binder;
    }
}
