package com.unity3d.player;

import java.security.Permission;

/**
 * The test JVM's security manager (surefire's argLine names it): it blocks System.exit(10), the
 * watchdog's kill, whenever the watchdog fires, and leaves the status in the system property
 * anr.test.exit. Other exits pass.
 */
public final class ExitTrap extends SecurityManager {

    @Override public void checkExit(int status) {
        if (status != 10) return;
        System.setProperty("anr.test.exit", Integer.toString(status));
        throw new SecurityException("exit " + status + " blocked by the test");
    }

    @Override public void checkPermission(Permission perm) {}
}
