import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: sound and vibration toggle, and are saved when the options menu is left. */
public class OptionsTest extends GameDriver {
	@Test
	public void togglesAreSavedOnLeaving() throws Exception {
		startGame();
		keys("88");
		press(-6);
		waitFor(() -> game.menu.currentMode == 3);
		assertEquals("Sound: on", game.strings[game.menu.rowIndices[1]]);
		press(-6);
		assertFalse(game.options[0]);
		assertEquals("Sound: off", game.strings[game.menu.rowIndices[1]]);
		press(-2);
		press('5');
		assertFalse(game.options[1]);
		// Toggling does not move the cursor.
		assertEquals(1, game.menu.cursor);
		press(-7);
		waitFor(() -> game.menu.currentMode == 0);

		// Both are flipped in memory, so loading the saved options must set them false again.
		game.options[0] = game.options[1] = true;
		game.persistRecord(false, 1); // what a restart reads
		assertFalse(game.options[0]);
		assertFalse(game.options[1]);
	}
}
