// Stand-in for Crashlytics (not served here; the crash-reporting service is not rebuilt): each
// report goes to Android's log. See README, "Stand-ins".
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String tag = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(tag, "Reported exception", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(tag, "User identifier: " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.i(tag, "User email: " + email);
    }

    public static void setUserName(String name) {
        Log.i(tag, "User name: " + name);
    }
}
