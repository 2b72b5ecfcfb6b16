import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: destroyed targets count toward the briefing; enemies move, fire and hurt the player. */
public class TargetsTest extends GameDriver {
	@Test
	public void targetsCountAndEnemiesHurt() throws Exception {
		startGame();
		newGame();
		keys("#2034"); // level 2: a turret, a walker, a chaser and a type 1 ship
		waitFor(() -> game.level == 2 && game.state == 5);
		LevelScreen board = game.board;
		press(-7);
		waitFor(() -> game.state == 0);
		PlayerState walker = LevelScreen.sprites[1], turret = LevelScreen.sprites[2];
		assertEquals(4, walker.kind);
		assertEquals(6, turret.kind);
		int walkerX = walker.x;
		waitFor(() -> walker.x != walkerX);

		// two bullets in a walker one hit from death in one collision pass: it dies, counts and
		// scores once
		walker.health = 1;
		for (int b = 0; b < 2; b++) {
			// Both bullets go to the centre of frames[4], the walker's kind, so both hit in the
			// same pass.
			board.bulletX[b] = walker.x + board.frames[4].totalWidth / 2;
			board.bulletY[b] = walker.y + board.frames[4].totalHeight / 2;
			board.bulletDx[b] = board.bulletDy[b] = 0;
			board.bulletTime[b] = board.tick;
		}
		board.bulletCount = 2;
		waitFor(() -> walker.state == 4);
		assertEquals(1, board.currentCounts[0][3]);
		assertEquals(1, board.availableCounts[0]);
		// Destroying the walker scores 7, counted once though two bullets hit.
		assertEquals(7, game.score);

		int ship = 1;
		assertEquals(1, game.tileMap.platformType[ship]);
		// Type 1 sinks after 4 - 1 = 3 hits.
		for (int hit = 0; hit < 3; hit++)
			board.spawnSprite((byte) 21, false, game.tileMap.platformX[ship] + 8, 100, -1);
		waitFor(() -> board.collectedCounts[0] == 1);
		assertTrue(board.defeated[ship]);

		// hover above the turret: it aims, fires and hits
		PlayerState player = board.player;
		player.state = 1;
		player.dx = -1;
		player.x = turret.x;
		player.y = turret.y - 30;
		waitFor(() -> intField(board, "health") < 100);
	}
}
