import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: a crash costs a life and respawns the player; the last life ends in game over. */
public class LivesTest extends GameDriver {
	@Test
	public void crashCostsLifeAndLastLifeEndsGame() throws Exception {
		startGame();
		press(-6);
		waitFor(() -> game.state == 5);
		LevelScreen board = game.board;
		// the box of an unbroken tree (frame as wide as the sheet) is centred: 2 px in touches it
		PlayerState player = board.player;
		int x = player.x, y = player.y, frame = player.frame;
		player.frame = 0;
		int tree = 0;
		// Skips trees whose frame is odd, to reach an unbroken one.
		while ((board.treeFrames[tree] & 1) != 0)
			tree++;
		// The box sits at x + boxX[0], so its left edge lands 2 px inside the tree.
		player.x = board.treePositions[0][tree] + 2 - board.boxX[0];
		player.y = board.treePositions[1][tree] + 10 - board.boxY[0];
		assertTrue(board.overlapsPlayer(tree, true));
		// Position and frame are restored before play, so the overlap check leaves no trace.
		player.x = x;
		player.y = y;
		player.frame = frame;
		press(-7);
		waitFor(() -> game.state == 0);
		press(-3); // take off and let the plane sink into the island
		waitFor(() -> game.lives == 2);
		assertEquals(4, board.player.state);
		waitFor(() -> board.player.state == 2); // parked at home again
		assertEquals(100, intField(board, "health"));

		game.lives = 1;
		press(-3);
		waitFor(() -> game.state == 4);
		assertEquals(0, game.lives);
		int phase = game.blinkPhase;
		waitFor(() -> game.blinkPhase != phase);
		waitFor(() -> game.state == 2); // no high score: back to the title
		// Game over resets level, lives and score for the next run.
		assertEquals(0, game.level);
		assertEquals(3, game.lives);
		assertEquals(0, game.score);
	}
}
