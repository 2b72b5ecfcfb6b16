/*
 * Ties the MIDlet lifecycle to one BarrowsCanvas: it is created and shown on first start, gets
 * state 0 on resume, menu mode 6 and state 3 on pause, and persistRecord(true, 1) on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AirAdrenaline extends MIDlet {
	private BarrowsCanvas canvas;
	private static AirAdrenaline instance;

	public AirAdrenaline() {
		// Kept static so exitApp can reach the running MIDlet.
		instance = this;
	}

	public void startApp() {
		if (canvas == null) {
			canvas = new BarrowsCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		} else
			canvas.state = 0;

	}

	public void pauseApp() {
		canvas.menu.setMode(6);
		canvas.state = 3;
		canvas.keyPending = false;
	}

	public void destroyApp(boolean flag) {
		if (canvas != null) {
			canvas.persistRecord(true, 1);
		}
	}

	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
