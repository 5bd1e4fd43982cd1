/*
 * Stand-in for the Facebook SDK's callback manager: hands activity results to the login.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // No login screen is ever opened here, so no result is ours.
                    return false;
                }
            };
        }
    }
}
