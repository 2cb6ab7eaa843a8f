package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 4: the lifecycle decides whether a stall counts; onActivityCreated tracks the activity. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackingTest {

    @Test
    public void pausedStallIsIgnoredUntilActivityIsTracked() throws Exception {
        ActivityController<UnityPlayerActivity> player =
                Robolectric.buildActivity(UnityPlayerActivity.class).setup().pause();

        assertTrue(Watch.stall(Watch.logged("Main thread stalled while backgrounded (boot)"), 12_000));
        assertNull(Watch.exit());
        assertEquals(0, Watch.prefs().getInt("restart_count", 0));

        AnrWatchdog.onActivityCreated(player.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Watch.stall(Watch.logged("ANR DETECTED"), 12_000));
        assertTrue(Watch.idleUntil(() -> Watch.exit() != null, 5_000));
        assertEquals(1, Watch.prefs().getInt("restart_count", 0));
    }
}
