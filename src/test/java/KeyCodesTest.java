/*
 * Types both codes in play and checks their effects through reflection on LevelScreen's private
 * health and ammo fields and its damagePlayer method.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 17: '#3882' makes the player unhurt and refills ammo; '#2034' skips to the next level. */
public class KeyCodesTest extends GameDriver {
	@Test
	public void codesUnhurtRefillAndSkip() throws Exception {
		startGame();
		LevelScreen board = newGame();
		keys("#388");
		// After '#388' the code is still locked; only the last '2' unlocks it.
		assertFalse(game.cheatUnlocked);
		press('2');
		assertTrue(game.cheatUnlocked);
		java.lang.reflect.Method damage = LevelScreen.class.getDeclaredMethod("damagePlayer", byte.class);
		damage.setAccessible(true);
		damage.invoke(board, (byte) 7);
		assertEquals(100, intField(board, "health"));

		press(-3);
		waitFor(() -> board.player.state == 10);
		field(board, "ammo").setInt(board, 0);
		press('0');
		assertEquals(29, intField(board, "ammo"));

		keys("#2034");
		waitFor(() -> game.level == 2 && game.state == 5);
	}
}
