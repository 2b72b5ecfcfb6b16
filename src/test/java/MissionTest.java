import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: every count met at home gives mission successful, saves and loads the next level. */
public class MissionTest extends GameDriver {
	/** Destroys every zone target and sinks every target segment by the game's own rules. */
	static void meetEveryCount(LevelScreen board) throws Exception {
		// The loop starts at 1 to spare the player; kinds 1 to 6 are the counted targets, and
		// those in state 4 are already dead.
		for (int i = 1; i < board.spriteCount; i++)
			if (LevelScreen.sprites[i].kind >= 1 && LevelScreen.sprites[i].kind <= 6
					&& LevelScreen.sprites[i].state != 4)
				board.killSprite(i);
		for (int ship = 1; ship < game.tileMap.platformCount; ship++)
			for (int hit = game.tileMap.platformType[ship]; hit < 4; hit++)
				board.spawnSprite((byte) 21, false, game.tileMap.platformX[ship] + 8, 100, -1);
	}

	@Test
	public void successLoadsNextLevelAndLevel12EndsWithFinalText() throws Exception {
		startGame();
		LevelScreen board = newGame();
		meetEveryCount(board); // the player is parked at home
		waitFor(() -> game.state == 6);
		// The Mission won text is strings[24], shown in state 6.
		assertEquals(game.strings[24], "Mission won");
		waitFor(() -> game.level == 2 && game.state == 5);
		// Reads back the save written as level 2 starts.
		game.persistRecord(false, 2);
		assertEquals(2, game.level);
		assertEquals(3, game.lives);
		press(-7);
		waitFor(() -> game.state == 0);
		meetEveryCount(game.board);
		waitFor(() -> game.level == 3 && game.state == 5);
		assertEquals(4, game.lives); // extra life on odd levels past 2
		assertEquals(game.board.waveCount + 1, game.board.wave); // the briefing opens on the extra life

		for (int level = 4; level <= 12; level++) {
			keys("#2034");
			int next = level;
			waitFor(() -> game.level == next && game.state == 5);
		}
		assertEquals(9, game.lives); // levels 5, 7, 9, 11 and 12
		press(-7);
		waitFor(() -> game.state == 0);
		meetEveryCount(game.board);
		waitFor(() -> game.state == 6);
		assertEquals(12, game.level); // paint shows strings[23], the final text
		waitFor(() -> game.state == 8); // the score beats a table slot
		// '5' enters a letter and -7 ends the entry.
		press('5');
		press(-7);
		waitFor(() -> game.state == 2);
		game.persistRecord(false, 2); // the finished run is not left to continue
		assertEquals(1, game.level);
		assertEquals(0, game.score);
	}
}
