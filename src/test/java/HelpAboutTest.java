import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: Help scrolls its text; About shows the "Version" line with MIDlet-Version. */
public class HelpAboutTest extends GameDriver {
	@Test
	public void helpScrollsAndAboutNamesTheVersion() throws Exception {
		startGame();
		keys("888");
		press(-6);
		waitFor(() -> game.hud.currentMode == 4);
		assertEquals(43, game.hud.rowCount);
		press(-2);
		int first = game.hud.scrollOffset;
		assertTrue(first > 0);
		press(-2);
		assertTrue(game.hud.scrollOffset > first);
		assertTrue(game.hud.targetOffset < 0);
		press(-1);
		assertTrue(game.hud.scrollOffset < 2 * first + 1);
		press(-7);
		waitFor(() -> game.hud.currentMode == 0);

		keys("8888");
		press(-6);
		waitFor(() -> game.hud.currentMode == 5);
		boolean version = false;
		for (int row = 1; row < game.hud.rowCount; row++)
			version |= "Version".equals(game.strings[game.hud.rowIndices[row]]);
		assertTrue(version);
		assertEquals("1.0.0", game.midlet.getAppProperty("MIDlet-Version"));
	}
}
