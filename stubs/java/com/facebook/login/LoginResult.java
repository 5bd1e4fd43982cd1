/*
 * Stand-in for the Facebook SDK's login result. No login succeeds here, so none is made.
 */
package com.facebook.login;

public class LoginResult {
    private LoginResult() {
    }
}
