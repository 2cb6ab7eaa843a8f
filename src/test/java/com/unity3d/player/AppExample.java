package com.unity3d.player;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the host does, from the manifest, and plays the engine scripts' part. Not a
 * test: run it with mvn test -Dtest=AppExample.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() {
        Activity player = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        AnrWatchdog.onActivityCreated(player);
        System.out.println("consumeLastKillReport() = \"" + AnrWatchdog.consumeLastKillReport() + "\"");
        AnrWatchdog.persistSnapshot(5000, 6000, true, 2);
        AnrWatchdog.armNow();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) System.out.println(item.tag + ": " + item.msg);
    }
}
