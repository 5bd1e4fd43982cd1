package com.google.android.gms.a;

import android.os.IBinder;

import com.google.android.gms.internal.yk;

public final class b extends yk implements a_2 {
    /**
     * The descriptor must match the one that a_3 attaches.
     */
    b(IBinder binder) {
        super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
