/*
 * Checks the default boot-phase kill path. A main-thread stall is detected, and the kill is
 * recorded in the preferences with its phase, timeout and time. The launch activity is started in
 * a fresh task, the process is killed, and exit status 10 is attempted, which ExitTrap blocks and
 * records.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** A foreground stall with kill on records the kill, relaunches and ends the process. */
@RunWith(RobolectricTestRunner.class)
public class StallKillTest {

    @Test
    public void foregroundStallRelaunchesAndExits() throws Exception {
        // idleUntil then runs the main looper until the blocked exit has been recorded.
        assertTrue(Watch.stall(Watch.logged("ANR DETECTED"), 12_000));
        assertTrue(Watch.idleUntil(() -> Watch.exit() != null, 5_000));

        assertEquals(Integer.valueOf(10), Watch.exit());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        SharedPreferences prefs = Watch.prefs();
        assertEquals(1, prefs.getInt("restart_count", 0));
        assertEquals("boot", prefs.getString("last_kill_phase", null));
        assertEquals(3500, prefs.getInt("last_kill_timeout_ms", 0));
        assertTrue(prefs.getLong("last_kill_elapsed", 0) > 0);

        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), relaunch.getComponent().getClassName());
        // Both flags must be set; any other flags on the intent are masked out.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, relaunch.getFlags() & task);
    }
}
