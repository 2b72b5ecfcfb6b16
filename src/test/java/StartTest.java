import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the logo and loading bar lead to the panning title backdrop under the main menu. */
public class StartTest extends GameDriver {
	@Test
	public void startShowsMainMenuOverPanningBackdrop() throws Exception {
		startGame();
		assertEquals(0, game.level);
		// Level 0 is the title, and its board is the backdrop.
		assertTrue(game.board.clipped);
		assertEquals(13, game.tileMap.viewTop);
		assertEquals(0, game.menu.currentMode);
		assertEquals("New game", game.strings[game.menu.rowIndices[1]]);
		int x = game.tileMap.scrollPos;
		waitFor(() -> game.tileMap.scrollPos != x);
	}
}
