/*
 * Lazily caches Rollbar.instance() in a static field and returns that same object on every later
 * call.
 */
package com.ralmevex.selfservice.services;

import com.rollbar.android.Rollbar;

public class RollbarService {

    private static Rollbar rollbar;

    public static Rollbar getInstance() {
        if (rollbar == null) {
            rollbar = Rollbar.instance();
        }
        return rollbar;
    }
}
