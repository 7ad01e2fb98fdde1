// Stand-in for the game engine's player activity, which the engine ships in the real game: a plain
// Activity, the manifest's launcher, so that a tap on a notification has something to open.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here; the engine's class creates and runs its player view.
 */
public class UnityPlayerActivity extends Activity {
}
