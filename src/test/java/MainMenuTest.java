import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the main menu moves and selects; Continue shows only while a saved game exists. */
public class MainMenuTest extends GameDriver {
	@Test
	public void menuMovesSelectsAndShowsContinueOnlyWithSavedGame() throws Exception {
		startGame();
		assertEquals(7, game.hud.rowCount);
		press(-2);
		press('8');
		assertEquals(2, game.hud.scrollOffset);
		press(-1);
		assertEquals(1, game.hud.scrollOffset);
		press('5');
		waitFor(() -> game.hud.currentMode == 2);
		press(-7);
		waitFor(() -> game.hud.currentMode == 0);

		newGame();
		game.board.killSprite(0); // a crash that leaves lives saves the game
		press(-6);
		waitFor(() -> game.state == 3);
		assertEquals(8, game.hud.rowCount);
		assertEquals("Continue", game.strings[game.hud.rowIndices[2]]);
	}
}
