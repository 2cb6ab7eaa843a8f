/*
 * Starts the app: onCreate logs, calls DexBridge.appClassOnCreateBefore, runs the framework's
 * onCreate and then installs AnrWatchdog, so main-thread stalls are watched from the start of the
 * process.
 */
package atlantis.invaders.subnautica.space.shooter;

import android.app.Application;
import android.util.Log;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.unity3d.player.AnrWatchdog;

/**
 * Application entry point. Extends Application directly and installs the
 * ANR watchdog as early as possible.
 */
public class LazyApplication extends Application {

    private static final String TAG = "LazyApplication";

    public static void safedk_LazyApplication_onCreate(LazyApplication app) {
        app.super$onCreate();
        try {
            // Every Throwable from install, including a missing class, is caught and logged here,
            // so a watchdog failure never ends startup.
            AnrWatchdog.install(app);
        } catch (Throwable t) {
            Log.w(TAG, "ANR watchdog unavailable, continuing without it: " + t);
        }
        Log.d(TAG, "LazyApplication started — SafeSDKApplication overridden");
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Latlantis/invaders/subnautica/space/shooter/LazyApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_LazyApplication_onCreate(this);
    }

    /**
     * The framework's onCreate is reached only through this method, and it runs before the
     * watchdog is installed.
     */
    private void super$onCreate() {
        super.onCreate();
    }
}
