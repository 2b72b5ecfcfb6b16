/*
 * Drives the main menu into help (mode 4) and about (mode 5): checks that help's 43 rows scroll
 * down and back, that an about row reads "Version", and that the JAD gives MIDlet-Version 1.0.0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: Help scrolls its text; About shows the "Version" line with MIDlet-Version. */
public class HelpAboutTest extends GameDriver {
	@Test
	public void helpScrollsAndAboutNamesTheVersion() throws Exception {
		startGame();
		keys("888");
		press(-6);
		waitFor(() -> game.menu.currentMode == 4);
		assertEquals(43, game.menu.rowCount);
		press(-2);
		int first = game.menu.cursor;
		assertTrue(first > 0);
		press(-2);
		assertTrue(game.menu.cursor > first);
		assertTrue(game.menu.targetOffset < 0);
		press(-1);
		// One step up must leave the cursor below 2*first+1; with first 3, below 7.
		assertTrue(game.menu.cursor < 2 * first + 1);
		press(-7);
		waitFor(() -> game.menu.currentMode == 0);

		keys("8888");
		press(-6);
		waitFor(() -> game.menu.currentMode == 5);
		boolean version = false;
		for (int row = 1; row < game.menu.rowCount; row++)
			version |= "Version".equals(game.strings[game.menu.rowIndices[row]]);
		assertTrue(version);
		assertEquals("1.0.0", game.midlet.getAppProperty("MIDlet-Version"));
	}
}
