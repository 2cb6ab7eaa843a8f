/*
 * Stand-in for the crash-report service's client, which is not served here: only the members that
 * AnrWatchdog.reportToCrashlytics calls. Nothing is sent anywhere; each key, log line and non-fatal
 * it is given is written to the Android log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, int value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public void log(String message) {
        Log.i(TAG, "log " + message);
    }

    public void recordException(Throwable throwable) {
        Log.i(TAG, "non-fatal " + throwable);
    }
}
