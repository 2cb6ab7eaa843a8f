/*
 * Checks that with kill_enabled stored as false, a boot-phase stall is reported to Crashlytics
 * instead of ending the process. The Crashlytics client writes each call to the log under its own
 * tag, so the test reads those calls back in order. It also checks that no exit was blocked and
 * that the restart count stays at zero.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

/** With kill off, a stall goes to Crashlytics as a non-fatal and nothing is killed. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CrashlyticsTest {

    @Test
    public void killOffReportsTheStall() throws Exception {
        // The setting is stored before the app is created, so install reads it. The other settings
        // keep their defaults, which is why the boot timeout below is 3500 ms.
        Watch.launchWithStored("<boolean name=\"kill_enabled\" value=\"false\" />\n");

        assertTrue(Watch.stall(Watch.logged("ANR reported to Crashlytics"), 12_000));
        assertNull(Watch.exit());
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) sent.add(item.msg);
        assertEquals(4, sent.size());
        assertEquals("key anr_watchdog_timeout_ms=3500", sent.get(0));
        assertEquals("key anr_watchdog_phase=boot", sent.get(1));
        assertEquals("log ANRWatchDog fired in boot after 3500ms", sent.get(2));
        assertTrue(sent.get(3).startsWith("non-fatal com.github.anrwatchdog.ANRError"));
        assertEquals(0, Watch.prefs().getInt("restart_count", 0));
    }
}
