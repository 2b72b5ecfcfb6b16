import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the logo and loading bar lead to the panning title backdrop under the main menu. */
public class StartTest extends GameDriver {
	@Test
	public void startShowsMainMenuOverPanningBackdrop() throws Exception {
		startGame();
		assertEquals(0, game.level);
		assertTrue(game.board.clipped);
		assertEquals(13, game.loader.viewTop);
		assertEquals(0, game.hud.currentMode);
		assertEquals("New game", game.strings[game.hud.rowIndices[1]]);
		int x = game.loader.scrollPos;
		waitFor(() -> game.loader.scrollPos != x);
	}
}
