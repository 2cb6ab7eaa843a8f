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
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The lifecycle decides whether a stall counts; onActivityCreated tracks the activity. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ActivityTrackingTest {

    @Test
    public void pausedStallIsIgnoredUntilActivityIsTracked() throws Exception {
        // The host takes seconds to build its first activity; a long boot timeout keeps that from
        // counting as a stall, and the stalls below run in the live phase.
        Watch.launchWithStored("<int name=\"boot_timeout_ms\" value=\"15000\" />\n"
                + "<int name=\"live_timeout_ms\" value=\"3000\" />\n");
        ActivityController<UnityPlayerActivity> player =
                Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        AnrWatchdog.armNow();
        player.pause();

        assertTrue(Watch.stall(Watch.logged("Main thread stalled while backgrounded (live)"), 12_000));
        assertNull(Watch.exit());
        assertEquals(0, Watch.prefs().getInt("restart_count", 0));

        AnrWatchdog.onActivityCreated(player.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Watch.stall(Watch.logged("ANR DETECTED"), 12_000));
        assertTrue(Watch.idleUntil(() -> Watch.exit() != null, 5_000));
        assertEquals(1, Watch.prefs().getInt("restart_count", 0));
    }
}
