/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity, which sets up the engine's GL view and
 * runs the game's native code. The engine is not part of this project: this stand-in only lets
 * MainActivity run as a plain activity.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Empty here: no GL view or native code starts, unlike the Cocos2d-x class.
 */
public class Cocos2dxActivity extends Activity {
}
