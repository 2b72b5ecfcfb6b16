import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the high scores table lists the saved names and scores. */
public class HighScoresTableTest extends GameDriver {
	@Test
	public void tableShowsSavedNamesAndScores() throws Exception {
		startGame();
		press(-2);
		press(-6);
		waitFor(() -> game.menu.currentMode == 2);
		assertEquals("Hiscores", game.strings[game.menu.rowIndices[0]]);
		// The table has a heading row plus the five saved entries.
		assertEquals(6, game.menu.rowCount);
		// A fresh record store holds these default names and scores.
		assertArrayEquals(new String[] { "VLAD", "BILL", "JORGE", "ELVIS", "BULL" }, game.highScoreNames);
		assertArrayEquals(new int[] { 500, 400, 300, 200, 100 }, game.highScores);
		for (int row = 1; row <= 5; row++)
			assertTrue(game.menu.rowIndices[row] > 0); // filler dots between name and score
	}
}
