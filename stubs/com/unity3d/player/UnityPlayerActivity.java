/*
 * Stand-in for the engine's player activity, the launch activity that AnrWatchdog relaunches.
 * The engine is not rebuilt: this is a plain Activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
