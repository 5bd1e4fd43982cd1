package com.google.android.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.yl;

/**
 * A binder interface under the descriptor "com.google.android.gms.dynamic.IObjectWrapper"; it
 * declares nothing beyond IInterface.
 */
public interface IObjectWrapper extends IInterface {

    public static class Stub extends yl implements IObjectWrapper {
        /**
         * Returns null for a null binder. An in-process object is returned directly; otherwise the
         * binder is wrapped in a proxy.
         */
        public static IObjectWrapper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            // Only a binder in this process with a matching attached descriptor yields an object
            // here; any other binder goes to the proxy.
            if (queryLocalInterface instanceof IObjectWrapper) {
                return (IObjectWrapper) queryLocalInterface;
            }
            return new ObjectWrapperProxy(binder);
        }

        public Stub() {
            // Registers under the same descriptor that asInterface() queries, so local lookups find
            // this instance.
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }
    }
}
