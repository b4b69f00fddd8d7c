// Stand-in for the Rollbar Android notifier (com.rollbar.android.Rollbar): one instance, reporting nothing.
package com.rollbar.android;

public class Rollbar {

    private static final Rollbar INSTANCE = new Rollbar();

    public static Rollbar instance() {
        return INSTANCE;
    }
}
