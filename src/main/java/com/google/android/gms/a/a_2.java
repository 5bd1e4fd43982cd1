package com.google.android.gms.a;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.yl;

public interface a_2 extends IInterface {

    public static class a_3 extends yl implements a_2 {
        /**
         * Returns null for a null binder. An in-process object is returned directly; otherwise the
         * binder is wrapped in a proxy.
         */
        public static a_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (queryLocalInterface instanceof a_2) {
                return (a_2) queryLocalInterface;
            }
            return new b(binder);
        }

        public a_3() {
            // Registers under the same descriptor that a() queries, so local lookups find this
            // instance.
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }
    }
}
