/*
 * Checks that install reads the settings an earlier launch stored and clamps them. A 1000 ms boot
 * timeout becomes 3000, a 20000 ms live timeout becomes 15000 and a budget of 9 becomes 5. Kill
 * off is kept as stored.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The next launch's install reads what an earlier launch stored, clamped. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class NextLaunchTest {

    @Test
    public void installClampsStoredSettings() throws Exception {
        // Before install there is no context, so nothing is stored.
        AnrWatchdog.persistSnapshot(5000, 5000, true, 1);

        Watch.launchWithStored("<int name=\"boot_timeout_ms\" value=\"1000\" />\n"
                + "<int name=\"live_timeout_ms\" value=\"20000\" />\n"
                + "<boolean name=\"kill_enabled\" value=\"false\" />\n"
                + "<int name=\"restart_budget\" value=\"9\" />\n");
        // Clamping applies only to the values the watchdog runs with; the file still holds 1000.
        assertEquals(1000, Watch.prefs().getInt("boot_timeout_ms", 0));

        // armNow logs the live settings, so both clamped timeouts appear in the log.
        AnrWatchdog.armNow();
        assertEquals("[ANR watchdog -> phase=boot timeout=3000ms kill=false budget=5, "
                        + "ANR watchdog -> phase=live timeout=15000ms kill=false budget=5]",
                Watch.lines("ANR watchdog").toString());
    }
}
