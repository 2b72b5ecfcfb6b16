import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: take off, climb, speed up and down, turn, fire and refill while parked at home. */
public class PlayTest extends GameDriver {
	@Test
	public void flyFireAndRefillAtHome() throws Exception {
		startGame();
		LevelScreen board = newGame();
		PlayerState player = board.player;
		assertEquals(2, player.state); // parked on the home segment
		field(board, "health").setInt(board, 40);
		field(board, "energy").setInt(board, 40);
		field(board, "ammo").setInt(board, 3);
		// Parked at home, health, energy and ammo refill to 100, 100 and 30.
		waitFor(() -> intField(board, "health") == 100 && intField(board, "energy") == 100
				&& intField(board, "ammo") == 30);
		press('5'); // parked: the other action cycles the weapon
		// Successive presses give weapons 0, 2, then 1.
		assertEquals(0, board.weapon);
		Thread.sleep(1000); // one change per 15 ticks
		press('5');
		assertEquals(2, board.weapon);
		Thread.sleep(1000);
		press('5');
		assertEquals(1, board.weapon);
		waitFor(() -> intField(board, "ammo") == 30); // each weapon has its own magazine

		int startX = player.x;
		press(-3); // take off to the left
		assertEquals(9, player.state);
		waitFor(() -> player.state == 10);
		assertEquals(6, intField(board, "speed"));
		assertTrue(player.x < startX - 100);
		// scrollPos trails the plane by 48 px, give or take 16.
		assertEquals(player.x - 48, game.tileMap.scrollPos, 16); // the camera follows
		press(-1); // climb
		assertEquals(1, player.state);
		int y = player.y;
		hold('2', 600);
		waitFor(() -> player.y < y - 5);
		press('7');
		// '7' drops to the lowest speed, 3, and -3, with the motion, speeds up again.
		assertEquals(3, intField(board, "speed"));
		press(-3);
		assertTrue(intField(board, "speed") > 3);

		press('0'); // fire the weapon: a shot of kind 15 (or its effect on landing), one ammo less
		// This is one less than the full 30 reached after the weapon change.
		assertEquals(29, intField(board, "ammo"));
		boolean shot = false;
		for (int i = 0; i < board.spriteCount; i++)
			shot |= LevelScreen.sprites[i].kind == 15 || LevelScreen.sprites[i].kind == 17;
		assertTrue(shot);
		press('5'); // the machine gun
		assertTrue(board.bulletCount > 0);

		hold('6', 1500); // against the motion: tilt, then turn
		waitFor(() -> player.dx > 0);
		assertEquals(1, player.state);
	}
}
