/*
 * Holds the static state that the app's classes share: the status of each picture, the storage
 * folder, the surface size, the touch readings and ten uptime timers.
 */
package com.telnoro;

import android.os.SystemClock;

/**
 * State shared by the view, the renderer and the downloads. status per picture id: 0 idle, 1 loading,
 * 2 on disk, 3 handed to native code.
 */
class Settings {

	static int[] status = new int[10];
	static String localDir;
	static int width, height, Exit, count;
	static float[] eventX, eventY;
	static float veloY, distX, distY;

	/**
	 * These are ten timer slots. A slot outside 0 to 9 throws ArrayIndexOutOfBoundsException in
	 * both methods.
	 */
	private static long[] timeStart = new long[10];

	// starts the timer of a slot
	static void setTimeStart(int slot) {
		timeStart[slot] = SystemClock.uptimeMillis();
	}

	// milliseconds since setTimeStart was last called for the slot
	static float getTimeSpent(int slot) {
		// Before any setTimeStart call the slot holds 0, so this returns the whole uptime.
		return SystemClock.uptimeMillis() - timeStart[slot];
	}
}
