/*
 * Stand-in for the phone's own Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry
 * serves. A Canvas that takes the whole screen, so the soft keys reach keyPressed as -6 (left) and
 * -7 (right) instead of being taken for commands.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added here, unlike Nokia's FullCanvas, which throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
