/*
 * Stand-in for Play services' precondition helper.
 */
package com.google.android.gms.common.internal;

public final class ad {
    /** Returns the reference; throws NullPointerException for null. */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
