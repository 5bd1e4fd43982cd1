/*
 * Looks up views in a subclass-supplied activity, cast to the caller's expected type.
 */
package com.ixlavex.talkbridge;

import android.app.Activity;

public abstract class ActivityViewFinder {
    protected <T> T findView (int viewId) {
        return (T)getActivity().findViewById(viewId);
    }

    abstract protected Activity getActivity();
}
