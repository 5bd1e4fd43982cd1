package com.google.android.gms.dynamic;

import android.os.IBinder;

import com.google.android.gms.internal.yk;

/**
 * Client side for a binder not found locally; GmsTest expects asBinder() to return the wrapped
 * binder.
 */
public final class ObjectWrapperProxy extends yk implements IObjectWrapper {
    /**
     * The descriptor must match the one that IObjectWrapper.Stub attaches.
     */
    ObjectWrapperProxy(IBinder binder) {
        super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
