/*
 * Stand-in for the ad SDK's DexBridge, which is not served here: only the hook that
 * LazyApplication.onCreate calls. The SDK itself is not rebuilt; the hook logs and returns.
 */
package com.safedk.android.internal;

import android.app.Application;

import com.safedk.android.utils.Logger;

public class DexBridge {

    public static void appClassOnCreateBefore(Application application) {
        Logger.d("DexBridge.appClassOnCreateBefore " + application.getClass().getName());
    }
}
