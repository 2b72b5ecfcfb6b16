/*
 * Stand-in for the phone's own Nokia UI API class com.nokia.mid.ui.DeviceControl, which no registry
 * serves. There is no device here: it only keeps the last light and vibration request.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static int lightLevel;
	public static int vibraFrequency;
	public static long vibraDuration;

	public static void setLights(int num, int level) {
		lightLevel = level;
	}

	public static void startVibra(int frequency, long duration) {
		vibraFrequency = frequency;
		vibraDuration = duration;
	}
}
