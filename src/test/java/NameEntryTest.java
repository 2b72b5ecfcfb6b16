import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: after game over a score that beats a slot opens the name entry. */
public class NameEntryTest extends GameDriver {
	@Test
	public void nameGoesIntoSavedTable() throws Exception {
		startGame();
		LevelScreen board = newGame();
		game.score = 450;
		game.lives = 1;
		board.killSprite(0);
		waitFor(() -> game.state == 8);
		press('5'); // A
		press('6');
		press(-2);
		press('5'); // A + column 1, row 1: K
		press('5');
		press(-6); // delete the last letter
		assertEquals("AK", game.enteredName);
		press(-7);
		waitFor(() -> game.state == 2);
		// A slot is cleared in memory so that only the reload can fill it back.
		game.highScoreNames[1] = null;
		game.persistRecord(false, 4);
		assertArrayEquals(new String[] { "VLAD", "AK", "BILL", "JORGE", "ELVIS" }, game.highScoreNames);
		// 450 goes in at slot 1 and pushes BULL's 100 off the end.
		assertArrayEquals(new int[] { 500, 450, 400, 300, 200 }, game.highScores);

		Thread.sleep(500); // the title's menu takes keys 500 ms after it opens
		board = newGame(); // a second high score in the same session starts with an empty name
		game.score = 460;
		game.lives = 1;
		board.killSprite(0);
		waitFor(() -> game.state == 8);
		assertEquals("", game.enteredName);
	}
}
