/*
 * Checks that persistSnapshot writes its four arguments to the preferences unclamped, and that the
 * running watchdog ignores them. armNow afterwards still logs the live defaults of 4000 ms, kill
 * on and budget 3.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** persistSnapshot stores the settings raw, and the running watchdog keeps its own. */
@RunWith(RobolectricTestRunner.class)
public class PersistSnapshotTest {

    @Test
    public void storesRawValuesForTheNextLaunchOnly() {
        AnrWatchdog.persistSnapshot(1000, 20000, false, 9);

        SharedPreferences prefs = Watch.prefs();
        assertEquals(1000, prefs.getInt("boot_timeout_ms", 0));
        assertEquals(20000, prefs.getInt("live_timeout_ms", 0));
        assertFalse(prefs.getBoolean("kill_enabled", true));
        assertEquals(9, prefs.getInt("restart_budget", 0));

        // If the stored values were read now, the log would show clamped ones, as in the
        // next-launch case.
        AnrWatchdog.armNow();
        assertEquals("[ANR watchdog -> phase=live timeout=4000ms kill=true budget=3]",
                Watch.lines("ANR watchdog -> phase=live").toString());
    }
}
