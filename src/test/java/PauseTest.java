import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: -6 in play opens the in-game menu and -7 resumes; the host's pause and resume too. */
public class PauseTest extends GameDriver {
	@Test
	public void inGameMenuAndHostPauseResumePlay() throws Exception {
		startGame();
		newGame();
		press(-6);
		waitFor(() -> game.state == 3);
		assertEquals(6, game.menu.currentMode);
		long tick = game.board.tick;
		Thread.sleep(300);
		// The menu freezes the game, so no tick passes in 300 ms.
		assertEquals(tick, game.board.tick);
		press(-7);
		waitFor(() -> game.state == 0);
		waitFor(() -> game.board.tick > tick);

		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		// The host's pause opens the same in-game menu, and its resume goes straight back to play.
		assertEquals(3, game.state);
		assertEquals(6, game.menu.currentMode);
		org.microemu.MIDletBridge.getMIDletAccess().startApp();
		assertEquals(0, game.state);
	}
}
