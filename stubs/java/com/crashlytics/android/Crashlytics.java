// Stand-in for Fabric's Crashlytics, which no registry serves: only the members the app calls.
package com.crashlytics.android;

import android.util.Log;

/** Sends nothing: logs each report, and that a user field was set (not its value). */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "stand-in: exception", throwable);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "stand-in: user name set");
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "stand-in: user email set");
    }
}
