/*
 * Checks that armNow moves the watchdog from boot to live only once. The first call zeroes the
 * restart count and logs the live settings. A second call, followed by 61 s of looper time past
 * the 60 s boot fallback, changes nothing.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** armNow switches to the live timeout and zeroes the restart count, once. */
@RunWith(RobolectricTestRunner.class)
public class GoLiveTest {

    @Test
    public void armNowGoesLiveOnce() {
        Watch.prefs().edit().putInt("restart_count", 2).commit();
        AnrWatchdog.armNow();
        assertEquals(0, Watch.prefs().getInt("restart_count", -1));

        Watch.prefs().edit().putInt("restart_count", 2).commit();
        // The count is set back to 2 so that a second zeroing, from this call or from the
        // fallback, would show.
        AnrWatchdog.armNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(2, Watch.prefs().getInt("restart_count", -1));
        assertEquals("[ANR watchdog -> phase=boot timeout=3500ms kill=true budget=3, "
                        + "ANR watchdog -> phase=live timeout=4000ms kill=true budget=3]",
                Watch.lines("ANR watchdog").toString());
        assertTrue(Watch.lines("Unity never reported interactive").isEmpty());
    }
}
