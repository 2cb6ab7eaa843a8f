/*
 * Checks that creating the manifest's application arms the boot phase with the defaults: 3500 ms,
 * kill on and budget 3. A second install call logs nothing more.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import atlantis.invaders.subnautica.space.shooter.LazyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host starts LazyApplication from the manifest, which arms the boot phase. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void startArmsBootPhaseWithDefaultsOnce() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LazyApplication);
        assertEquals("[ANR watchdog -> phase=boot timeout=3500ms kill=true budget=3]",
                Watch.lines("ANR watchdog").toString());

        // This calls install again on the same app, and the number of watchdog lines must stay at
        // one.
        AnrWatchdog.install(app);
        assertEquals(1, Watch.lines("ANR watchdog").size());
    }
}
