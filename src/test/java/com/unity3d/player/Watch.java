package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the watchdog's log, its preferences, stalls and the blocked exit. */
final class Watch {

    private Watch() {}

    /** The watchdog's log messages that start with prefix, in order. */
    static List<String> lines(String prefix) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ANR_Watchdog_Unity")) {
            if (item.msg.startsWith(prefix)) out.add(item.msg);
        }
        return out;
    }

    static BooleanSupplier logged(String prefix) {
        return () -> !lines(prefix).isEmpty();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("anr_watchdog", Context.MODE_PRIVATE);
    }

    /**
     * Starts the app over the preferences an earlier launch left, given as the entries of
     * Android's preferences file. The test class must be @LazyApplication(LazyLoad.ON), so that the
     * host has not created the app yet; the file goes where the host keeps the app's data.
     */
    static void launchWithStored(String entries) throws IOException {
        Path dir = RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("atlantis.invaders.subnautica.space.shooter-dataDir").resolve("shared_prefs");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("anr_watchdog.xml"), "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n" + entries + "</map>\n");
        RuntimeEnvironment.getApplication();
    }

    /**
     * Holds the main thread, as a stall does, until done holds or ms pass; the watchdog catches a
     * stall within twice its timeout.
     */
    static boolean stall(BooleanSupplier done, long ms) throws InterruptedException {
        return until(done, ms, () -> {});
    }

    /** Runs the main looper until done holds or ms pass. */
    static boolean idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
        return until(done, ms, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    private static boolean until(BooleanSupplier done, long ms, Runnable step) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step.run();
            Thread.sleep(20);
        }
        return true;
    }

    /** The status of the exit that ExitTrap blocked, or null. */
    static Integer exit() {
        return Integer.getInteger("anr.test.exit");
    }
}
