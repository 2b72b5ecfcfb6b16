import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the main menu moves and selects; Continue shows only while a saved game exists. */
public class MainMenuTest extends GameDriver {
	@Test
	public void menuMovesSelectsAndShowsContinueOnlyWithSavedGame() throws Exception {
		startGame();
		// There are seven rows with no saved game; Continue adds an eighth.
		assertEquals(7, game.menu.rowCount);
		press(-2);
		press('8');
		assertEquals(2, game.menu.cursor);
		press(-1);
		assertEquals(1, game.menu.cursor);
		// '5' selects like -6; cursor 1 is Hiscores, since rows count from the one after the
		// heading.
		press('5');
		waitFor(() -> game.menu.currentMode == 2);
		press(-7);
		waitFor(() -> game.menu.currentMode == 0);

		newGame();
		game.board.killSprite(0); // a crash that leaves lives saves the game
		press(-6);
		waitFor(() -> game.state == 3);
		assertEquals(8, game.menu.rowCount);
		assertEquals("Continue", game.strings[game.menu.rowIndices[2]]);
	}
}
