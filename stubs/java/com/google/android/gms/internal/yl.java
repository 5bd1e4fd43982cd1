/*
 * Stand-in for Play services' binder base: a Binder that is its own IInterface.
 */
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class yl extends Binder implements IInterface {
    public IBinder asBinder() {
        return this;
    }
}
