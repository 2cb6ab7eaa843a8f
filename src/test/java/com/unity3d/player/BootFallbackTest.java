/*
 * Checks the boot fallback: when armNow is never called, the watchdog stays in the boot phase
 * through 59 s of main-looper time and goes live at 60 s. At that point it logs that the engine
 * never reported interactive and zeroes the restart count.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Without armNow, the boot fallback goes live 60 s after install. */
@RunWith(RobolectricTestRunner.class)
public class BootFallbackTest {

    @Test
    public void goesLiveSixtySecondsAfterInstall() {
        // A nonzero count lets the last assertion show that going live zeroes it.
        Watch.prefs().edit().putInt("restart_count", 2).commit();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(1, Watch.lines("ANR watchdog").size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, Watch.lines("Unity never reported interactive").size());
        assertEquals("ANR watchdog -> phase=live timeout=4000ms kill=true budget=3",
                Watch.lines("ANR watchdog").get(1));
        assertEquals(0, Watch.prefs().getInt("restart_count", -1));
    }
}
