/*
 * Stand-in for the phone's own Nokia UI API class com.nokia.mid.ui.DeviceControl, which no registry
 * serves. There is no device here: the lights do nothing and the vibrator keeps its last duration.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static long vibraDuration;

	public static void setLights(int num, int level) {
	}

	/**
	 * Only records the duration; Nokia's class runs the vibrator.
	 */
	public static void startVibra(int frequency, long duration) {
		vibraDuration = duration;
	}
}
