package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What the tests share: the watchdog's log. */
final class Watch {

    private Watch() {}

    /** The watchdog's log messages that start with prefix, in order. */
    static List<String> lines(String prefix) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ANR_Watchdog_Unity")) {
            if (item.msg.startsWith(prefix)) out.add(item.msg);
        }
        return out;
    }
}
