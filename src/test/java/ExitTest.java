import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: the menu's exit saves and ends the MIDlet. */
public class ExitTest extends GameDriver {
	@Test
	public void exitSavesAndEnds() throws Exception {
		startGame();
		keys("88");
		press(-6);
		press(-6); // sound off, saved only on leaving the options or on exit
		press(-7);
		waitFor(() -> game.menu.currentMode == 0);
		// This is changed only in memory after the options were left, so the exit's own save must
		// store it.
		game.options[1] = false;
		keys("88888");
		press(-6);
		waitFor(() -> display() == null || display().getCurrent() != game);
		game.options[0] = game.options[1] = true;
		game.persistRecord(false, 1);
		assertFalse(game.options[0]);
		assertFalse(game.options[1]);
	}
}
