/*
 * Watches the main thread with an ANRWatchDog and, when it stalls in the foreground, relaunches
 * the launch activity and kills the process, within a restart budget. Settings come from
 * SharedPreferences written by persistSnapshot on an earlier launch and are clamped when install
 * reads them. Two phases share one watchdog thread: install arms the boot timeout, and armNow, or
 * a fallback 60 s later, swaps in the live timeout and zeroes the stored restart count. Lifecycle
 * callbacks keep activityRef and foreground current for handleAnr, which runs on another thread.
 * With kill off, stalls go to Crashlytics instead.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.safedk.android.utils.Logger;

public final class AnrWatchdog {

    private AnrWatchdog() {}

    private static final String TAG = "ANR_Watchdog_Unity";

    /**
     * One private preferences file holds every key below and is shared by the settings, the
     * restart budget and the kill report.
     */
    private static final String PREFS = "anr_watchdog";
    private static final String K_BOOT_TIMEOUT = "boot_timeout_ms";
    private static final String K_LIVE_TIMEOUT = "live_timeout_ms";
    private static final String K_KILL_ENABLED = "kill_enabled";
    private static final String K_RESTART_BUDGET = "restart_budget";
    private static final String K_RESTART_COUNT = "restart_count";
    /**
     * Holds SystemClock.elapsedRealtime, which restarts from zero at device boot, so handleAnr
     * ignores a stored value larger than now.
     */
    private static final String K_LAST_KILL_ELAPSED = "last_kill_elapsed";
    private static final String K_LAST_KILL_PHASE = "last_kill_phase";
    private static final String K_LAST_KILL_TIMEOUT = "last_kill_timeout_ms";

    private static final String PHASE_BOOT = "boot";
    private static final String PHASE_LIVE = "live";

    private static final int DEF_BOOT_TIMEOUT_MS = 3500;
    private static final int DEF_LIVE_TIMEOUT_MS = 4000;
    private static final boolean DEF_KILL_ENABLED = true;
    private static final int DEF_RESTART_BUDGET = 3;

    /**
     * Bounds readSnapshot applies to stored timeouts: a stored 1000 becomes 3000 and 20000 becomes
     * 15000.
     */
    private static final int MIN_TIMEOUT_MS = 3000;
    private static final int MAX_TIMEOUT_MS = 15000;
    /**
     * A stored budget is clamped to 0..5; with 0, a foreground stall never leads to a restart
     * while kill is on.
     */
    private static final int MAX_RESTART_BUDGET = 5;

    /**
     * Ten minutes: a kill older than this no longer counts, so the count starts again from zero.
     */
    private static final long BUDGET_RESET_AFTER_MS = 10L * 60L * 1000L;

    private static final long BOOT_PHASE_MAX_MS = 60_000L;

    /**
     * Set inside the synchronized install, which returns early once it is true.
     */
    private static boolean installed = false;
    private static ANRWatchDog watchdog;

    /**
     * Fallback for context() when no activity is tracked.
     */
    private static Context appContext;

    /**
     * Last created, started or resumed activity, cleared only when that same activity is
     * destroyed; context() prefers it and restartApp starts the relaunch from it.
     */
    private static volatile Activity activityRef;

    /**
     * Written on the main thread by lifecycle callbacks and read by handleAnr on the watchdog
     * thread.
     */
    private static volatile boolean foreground = false;

    private static volatile boolean killEnabled = DEF_KILL_ENABLED;
    private static volatile int bootTimeoutMs = DEF_BOOT_TIMEOUT_MS;
    private static volatile int liveTimeoutMs = DEF_LIVE_TIMEOUT_MS;
    private static volatile int restartBudget = DEF_RESTART_BUDGET;

    /**
     * Phase and timeout of the watchdog most recently started; handleAnr copies them into its log
     * and kill record.
     */
    private static volatile String phase = PHASE_BOOT;
    private static volatile int currentTimeout = DEF_BOOT_TIMEOUT_MS;

    /** Idempotent install hook. */
    public static synchronized void install(Application application) {
        // A null application returns before installed is set, so a later call with a real one
        // still installs.
        if (installed || application == null) return;
        installed = true;

        appContext = application.getApplicationContext();
        // Callbacks are registered after an activity may already be resumed, so the starting state
        // comes from the process importance.
        foreground = looksForeground();

        // readSnapshot must run first: startWatchdog reads bootTimeoutMs on the next lines.
        readSnapshot(appContext);
        trackActivities(application);
        startWatchdog(bootTimeoutMs, PHASE_BOOT);

        // Safety net: if Unity never reports interactive, don't leave the
        // short boot timeout armed forever - promote to the live timeout.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    // Runs on the main thread 60 000 ms after install; once armNow has switched to
                    // live, this does nothing.
                    if (PHASE_BOOT.equals(phase)) {
                        Log.w(TAG, "Unity never reported interactive; moving to live phase anyway.");
                        enterLivePhase();
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Boot-phase fallback failed: " + t);
                }
            }
        }, BOOT_PHASE_MAX_MS);
    }

    /** Records the activity and installs the watchdog if that hasn't happened yet. */
    public static void onActivityCreated(Activity activity) {
        // If this call triggers install, install overwrites foreground with looksForeground().
        activityRef = activity;
        foreground = true;
        if (!installed && activity != null) {
            Application app = activity.getApplication();
            if (app != null) install(app);
        }
    }

    /** Switches the watchdog to the live phase. */
    public static void armNow() {
        // Repeated calls return early in enterLivePhase once the phase is live.
        enterLivePhase();
    }

    /** Stores the settings that are read on the next launch. */
    public static void persistSnapshot(int bootTimeoutMs, int liveTimeoutMs, boolean killEnabled, int restartBudget) {
        // Before install and with no activity, context() is null and nothing is stored.
        Context ctx = context();
        if (ctx == null) return;
        try {
            // Values are written raw; clamping happens only when readSnapshot loads them on the
            // next install, so the running watchdog keeps its settings.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(K_BOOT_TIMEOUT, bootTimeoutMs)
                    .putInt(K_LIVE_TIMEOUT, liveTimeoutMs)
                    .putBoolean(K_KILL_ENABLED, killEnabled)
                    .putInt(K_RESTART_BUDGET, restartBudget)
                    .apply();
            Log.i(TAG, "Snapshot stored for next launch: boot=" + bootTimeoutMs + "ms live="
                    + liveTimeoutMs + "ms kill=" + killEnabled + " budget=" + restartBudget);
        } catch (Throwable t) {
            Log.w(TAG, "Could not store ANR snapshot: " + t);
        }
    }

    /**
     * Read-once: returns the record of the last kill and clears it. Returns ""
     * when there is nothing to report, otherwise "phase:timeoutMs".
     */
    public static String consumeLastKillReport() {
        Context ctx = context();
        if (ctx == null) return "";
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // This local shadows the static phase and holds the phase recorded at the last kill; a
            // live kill at 4000 ms gives "live:4000".
            String phase = prefs.getString(K_LAST_KILL_PHASE, null);
            if (phase == null) return "";
            int timeout = prefs.getInt(K_LAST_KILL_TIMEOUT, 0);
            // Only the report keys are removed; the restart count and last-kill time stay, so the
            // budget still applies.
            prefs.edit().remove(K_LAST_KILL_PHASE).remove(K_LAST_KILL_TIMEOUT).apply();
            return phase + ":" + timeout;
        } catch (Throwable t) {
            return "";
        }
    }

    private static Context context() {
        // Read once into a local so a concurrent onActivityDestroyed cannot null the value between
        // the check and the return.
        Activity a = activityRef;
        return a != null ? a : appContext;
    }

    private static boolean looksForeground() {
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            // IMPORTANCE_FOREGROUND is below IMPORTANCE_VISIBLE, so both count as foreground; on
            // failure the process is assumed foreground, which leaves stall handling on.
            return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        } catch (Throwable t) {
            return true;
        }
    }

    private static void trackActivities(Application application) {
        try {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity a, Bundle b) { activityRef = a; }
                public void onActivityStarted(Activity a) { activityRef = a; }
                public void onActivityResumed(Activity a) { activityRef = a; foreground = true; }
                // Any pause clears foreground until the next resume, so a stall in that window is
                // ignored.
                public void onActivityPaused(Activity a) { foreground = false; }
                public void onActivityStopped(Activity a) {}
                public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                // Destroying an older activity leaves a newer reference in place.
                public void onActivityDestroyed(Activity a) { if (activityRef == a) activityRef = null; }
            });
        } catch (Throwable t) {
            Log.w(TAG, "Could not register lifecycle callbacks: " + t);
        }
    }

    private static void readSnapshot(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Missing keys fall back to defaults that already lie within the bounds.
            bootTimeoutMs = clamp(prefs.getInt(K_BOOT_TIMEOUT, DEF_BOOT_TIMEOUT_MS), MIN_TIMEOUT_MS, MAX_TIMEOUT_MS);
            liveTimeoutMs = clamp(prefs.getInt(K_LIVE_TIMEOUT, DEF_LIVE_TIMEOUT_MS), MIN_TIMEOUT_MS, MAX_TIMEOUT_MS);
            killEnabled = prefs.getBoolean(K_KILL_ENABLED, DEF_KILL_ENABLED);
            restartBudget = clamp(prefs.getInt(K_RESTART_BUDGET, DEF_RESTART_BUDGET), 0, MAX_RESTART_BUDGET);
        } catch (Throwable t) {
            Log.w(TAG, "ANR snapshot unreadable, using compiled-in defaults: " + t);
            // Every setting is reset, so values read before the failure are not mixed with
            // defaults.
            bootTimeoutMs = DEF_BOOT_TIMEOUT_MS;
            liveTimeoutMs = DEF_LIVE_TIMEOUT_MS;
            killEnabled = DEF_KILL_ENABLED;
            restartBudget = DEF_RESTART_BUDGET;
        }
    }

    private static void enterLivePhase() {
        // Already live: neither the count reset nor a watchdog restart happens.
        if (PHASE_LIVE.equals(phase)) return;
        try {
            Context ctx = context();
            if (ctx != null) {
                // After this reset, stalls in the live phase start from a full budget, whatever
                // earlier kills were counted.
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putInt(K_RESTART_COUNT, 0).apply();
            }
        } catch (Throwable t) {
            Log.w(TAG, "Could not reset restart budget: " + t);
        }
        startWatchdog(liveTimeoutMs, PHASE_LIVE);
    }

    private static synchronized void startWatchdog(final int timeoutMs, final String phaseName) {
        // Synchronized, so concurrent callers replace the watchdog one at a time; the old thread
        // is interrupted before the new one starts.
        if (watchdog != null) {
            try { watchdog.interrupt(); } catch (Throwable ignored) {}
            watchdog = null;
        }

        // Set even if the new watchdog fails to start, so the boot fallback and handleAnr still
        // see the requested phase.
        phase = phaseName;
        currentTimeout = timeoutMs;

        Log.i(TAG, "ANR watchdog -> phase=" + phaseName + " timeout=" + timeoutMs
                + "ms kill=" + killEnabled + " budget=" + restartBudget);
        try {
            // Only the main thread's stack is reported, and the listener is called from the
            // watchdog's thread.
            ANRWatchDog dog = new ANRWatchDog(timeoutMs)
                    .setReportMainThreadOnly()
                    .setIgnoreDebugger(true)
                    .setANRListener(new ANRWatchDog.ANRListener() {
                        @Override public void onAppNotResponding(ANRError error) {
                            try {
                                // A failure inside handleAnr is logged and never leaves the
                                // listener.
                                handleAnr(error);
                            } catch (Throwable t) {
                                Log.e(TAG, "ANR handler failed", t);
                            }
                        }
                    });
            dog.start();
            watchdog = dog;
        } catch (Throwable t) {
            watchdog = null;
            Log.e(TAG, "Could not start ANR watchdog; continuing without it.", t);
        }
    }

    private static void handleAnr(ANRError error) {
        // Copied first, so a concurrent phase switch cannot mix values between the log and the
        // kill record.
        final String phaseAtFire = phase;
        final int timeoutAtFire = currentTimeout;

        // Stalls while in the background are not treated as ANRs.
        if (!foreground) {
            Log.w(TAG, "Main thread stalled while backgrounded (" + phaseAtFire + ") - ignoring.");
            return;
        }

        Log.e(TAG, "ANR DETECTED phase=" + phaseAtFire + " after " + timeoutAtFire + "ms", error);

        if (!killEnabled) {
            // Observe-only mode: still file it with Crashlytics so the signal
            // isn't lost just because the kill switch is off.
            reportToCrashlytics(error, timeoutAtFire, phaseAtFire);
            return;
        }

        Context ctx = context();
        // With no context the budget can be neither checked nor recorded, so the process is killed
        // without relaunch or count.
        if (ctx == null) {
            killSelf();
            return;
        }

        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int count = 0;
            int storedCount = prefs.getInt(K_RESTART_COUNT, 0);
            long lastElapsed = prefs.getLong(K_LAST_KILL_ELAPSED, 0L);
            long now = SystemClock.elapsedRealtime();

            // Earlier restarts only count if the last one was recent and
            // happened since this boot.
            if (lastElapsed > 0 && now >= lastElapsed && (now - lastElapsed) <= BUDGET_RESET_AFTER_MS) {
                count = storedCount;
            }

            // Stored count 2, last kill 5 min ago, budget 3: 2 < 3, so 3 is stored and the app
            // restarts; a fourth stall within 10 min is ridden out, while one 11 min after the
            // last kill resets count to 0.
            if (count >= restartBudget) {
                Log.w(TAG, "Restart budget spent (" + count + "/" + restartBudget + ") - riding it out.");
                return;
            }

            // If the commit fails the process stays alive rather than being killed with no record
            // of the kill.
            if (!prefs.edit()
                    .putInt(K_RESTART_COUNT, count + 1)
                    .putLong(K_LAST_KILL_ELAPSED, now)
                    .putString(K_LAST_KILL_PHASE, phaseAtFire)
                    .putInt(K_LAST_KILL_TIMEOUT, timeoutAtFire)
                    // commit(), not apply(): the process dies in a few more
                    // lines and we must not lose the record.
                    .commit()) {
                Log.e(TAG, "Restart budget write failed - not killing.");
                return;
            }
        } catch (Throwable t) {
            Log.e(TAG, "Could not update restart budget - not killing.", t);
            return;
        }

        // Reached only after the kill record has been committed.
        restartApp(ctx);
    }

    private static void restartApp(Context context) {
        try {
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                // makeRestartActivityTask builds an intent that clears the task and starts the
                // launch activity as its root.
                Intent restart = Intent.makeRestartActivityTask(launchIntent.getComponent());
                restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                safedk_Context_startActivity(context, restart);
            } else {
                Log.e(TAG, "No launch intent; killing without relaunch.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to restart app", e);
        } finally {
            // The process is killed whether or not the relaunch was started.
            killSelf();
        }
    }

    private static void killSelf() {
        android.os.Process.killProcess(android.os.Process.myPid());
        // Reached only if killProcess has not already ended the process.
        System.exit(10);
    }

    /** Best-effort, fully reflective so a missing Crashlytics is a no-op. */
    private static void reportToCrashlytics(ANRError error, int timeoutMs, String phaseName) {
        try {
            // Looked up by name, so without Crashlytics on the classpath the
            // ClassNotFoundException lands in the catch.
            Class<?> cls = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            Object crashlytics = cls.getMethod("getInstance").invoke(null);
            if (crashlytics == null) return;
            cls.getMethod("setCustomKey", String.class, int.class)
                    .invoke(crashlytics, "anr_watchdog_timeout_ms", timeoutMs);
            cls.getMethod("setCustomKey", String.class, String.class)
                    .invoke(crashlytics, "anr_watchdog_phase", phaseName);
            cls.getMethod("log", String.class)
                    .invoke(crashlytics, "ANRWatchDog fired in " + phaseName + " after " + timeoutMs + "ms");
            // The custom keys and log line are set first, so they are attached to this non-fatal.
            cls.getMethod("recordException", Throwable.class).invoke(crashlytics, error);
            Log.i(TAG, "ANR reported to Crashlytics as a non-fatal.");
        } catch (Throwable t) {
            Log.w(TAG, "Could not report ANR to Crashlytics: " + t);
        }
    }

    private static int clamp(int value, int min, int max) {
        // Expects min <= max: clamp(20000, 3000, 15000) is 15000 and clamp(-1, 0, 5) is 0.
        return value < min ? min : (value > max ? max : value);
    }

    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is dropped instead of reaching startActivity.
        if (intent == null) {
            return;
        }
        // From a non-activity context startActivity needs FLAG_ACTIVITY_NEW_TASK, which restartApp
        // adds.
        context.startActivity(intent);
    }
}
