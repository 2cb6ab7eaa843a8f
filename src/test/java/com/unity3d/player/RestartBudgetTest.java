/*
 * Checks the restart budget. With three kills recorded just now and a budget of three, a stall is
 * only logged. Once the last kill is dated more than ten minutes back, the next stall kills again
 * and the count starts over at one.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Kills within 10 minutes count against the budget; older ones don't. */
@RunWith(RobolectricTestRunner.class)
public class RestartBudgetTest {

    @Test
    public void spentBudgetRidesOutUntilTheLastKillIsOld() throws Exception {
        // Moving elapsed time forward 11 minutes keeps now minus ten minutes and one millisecond
        // positive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        long now = SystemClock.elapsedRealtime();
        Watch.prefs().edit().putInt("restart_count", 3).putLong("last_kill_elapsed", now).commit();

        assertTrue(Watch.stall(Watch.logged("Restart budget spent (3/3)"), 12_000));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Watch.exit());

        Watch.prefs().edit().putLong("last_kill_elapsed", now - 10 * 60 * 1000 - 1).commit();
        assertTrue(Watch.stall(() -> Watch.lines("ANR DETECTED").size() == 2, 12_000));
        assertTrue(Watch.idleUntil(() -> Watch.exit() != null, 5_000));
        assertEquals(1, Watch.prefs().getInt("restart_count", 0));
    }
}
