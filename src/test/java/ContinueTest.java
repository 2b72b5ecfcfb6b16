import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: Continue resumes the saved level, score and lives. */
public class ContinueTest extends GameDriver {
	@Test
	public void continueResumesSavedGame() throws Exception {
		startGame();
		newGame();
		game.score = 321;
		keys("#2034"); // level 2 is saved as it starts
		waitFor(() -> game.level == 2 && game.state == 5);
		press(-7);
		waitFor(() -> game.state == 0);
		press(-6);
		waitFor(() -> game.state == 3);
		// These values are overwritten so the checks below pass only if Continue reads them back
		// from the save.
		game.level = 7;
		game.score = 0;
		game.lives = 1;
		press(-2);
		assertEquals("Continue", game.strings[game.menu.rowIndices[game.menu.cursor + 1]]);
		press(-6);
		waitFor(() -> game.state == 5);
		assertEquals(2, game.level);
		assertEquals(321, game.score);
		assertEquals(3, game.lives);
	}
}
