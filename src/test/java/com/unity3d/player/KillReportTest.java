/*
 * Checks that after a live-phase kill, consumeLastKillReport returns the phase and timeout as
 * "live:4000" once, then an empty string. The restart count and the kill time stay in the
 * preferences.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The last kill is reported once; the restart count and kill time stay. */
@RunWith(RobolectricTestRunner.class)
public class KillReportTest {

    @Test
    public void reportsTheLastKillOnce() throws Exception {
        // Before any kill, the report is empty.
        assertEquals("", AnrWatchdog.consumeLastKillReport());
        AnrWatchdog.armNow();
        assertTrue(Watch.stall(Watch.logged("ANR DETECTED"), 12_000));
        assertTrue(Watch.idleUntil(() -> Watch.exit() != null, 5_000));

        assertEquals("live:4000", AnrWatchdog.consumeLastKillReport());
        assertEquals("", AnrWatchdog.consumeLastKillReport());
        assertEquals(1, Watch.prefs().getInt("restart_count", 0));
        assertTrue(Watch.prefs().getLong("last_kill_elapsed", 0) > 0);
    }
}
