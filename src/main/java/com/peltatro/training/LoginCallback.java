/*
 * Called by LoginFragment once a login attempt counts as successful.
 */
package com.peltatro.training;

public interface LoginCallback {
    void LoggedIn();
}
