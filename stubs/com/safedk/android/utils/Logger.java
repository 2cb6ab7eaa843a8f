/*
 * Stand-in for the ad SDK's Logger, which is not served here: d writes its message to the Android
 * log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
