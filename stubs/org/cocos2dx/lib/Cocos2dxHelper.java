/*
 * Stand-in for the Cocos2d-x engine's helper: only the members the game calls.
 * There is no GL thread here, so a task for it runs at once on the caller's thread.
 */
package org.cocos2dx.lib;

import android.os.Build;

public class Cocos2dxHelper {

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
