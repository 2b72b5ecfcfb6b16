import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4 and 5: a new game loads level 1 behind the loading bar and opens its briefing. */
public class BriefingTest extends GameDriver {
	@Test
	public void newGameOpensBriefingWhosePagesAdvanceScrollAndStartPlay() throws Exception {
		startGame();
		// From the title, -6 starts a new game, which ends in the briefing, state 5.
		press(-6);
		waitFor(() -> game.state == 5);
		assertEquals(1, game.level);
		LevelScreen board = game.board;
		assertEquals(2, board.waveCount); // zone A, then the summary
		assertEquals(1, board.wave);
		press('8');
		assertTrue(game.scrollOffset > 0);
		hold('2', 300);
		assertEquals(0, game.scrollOffset);
		press(-6);
		assertEquals(2, board.wave);
		// Past the last page the briefing wraps back to the first.
		press(-6);
		assertEquals(1, board.wave);
		press(-7);
		waitFor(() -> game.state == 0);
		press(-7);
		waitFor(() -> game.state == 5);
		press(-7);
		waitFor(() -> game.state == 0);
	}
}
