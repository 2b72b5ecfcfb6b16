import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator with no display, as the host does, and presses keys as a
 * player does. Each test class runs in its own JVM with MicroEmulator's memory record store.
 */
abstract class GameDriver {
	static BarrowsCanvas game;

	interface Condition {
		boolean holds() throws Exception;
	}

	static void startGame() throws Exception {
		// Runs MicroEmulator headless with a 96 by 65 screen and the properties from
		// AirAdrenaline.jad.
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "AirAdrenaline.jad",
				"--resizableDevice", "96", "65", "AirAdrenaline" });
		waitFor(() -> display() != null && display().getCurrent() instanceof BarrowsCanvas);
		game = (BarrowsCanvas) display().getCurrent();
		// State 2 is the title with its main menu, and every test starts from there.
		waitFor(() -> game.state == 2);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, holding it long enough for a few game ticks. */
	static void press(int key) throws Exception {
		hold(key, 150);
	}

	static void hold(int key, long millis) throws Exception {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		// Lets the game see the release before any next press.
		Thread.sleep(100);
	}

	static void keys(String digits) throws Exception {
		// Each char is sent as its own key code, so digits and '#' press the keypad keys.
		for (char c : digits.toCharArray())
			press(c);
	}

	/** Waits for the game to reach a condition, then lets the step that reached it finish. */
	static void waitFor(Condition condition) throws Exception {
		// Gives up after 20 s with an AssertionError, so a stuck game fails the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
		Thread.sleep(150);
	}

	/** From the main menu: a new game, through the briefing of level 1, into play. */
	static LevelScreen newGame() throws Exception {
		press(-6);
		waitFor(() -> game.state == 5);
		press(-7);
		waitFor(() -> game.state == 0);
		return game.board;
	}

	/** Reads or writes a private field of the game's own classes. */
	static Field field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int intField(Object owner, String name) throws Exception {
		return field(owner, name).getInt(owner);
	}
}
