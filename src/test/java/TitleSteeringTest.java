import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: in the main menu '4', '1', '7' and '6', '3', '9' turn the way the title backdrop pans. */
public class TitleSteeringTest extends GameDriver {
	@Test
	public void keysTurnThePan() throws Exception {
		startGame();
		press('4');
		waitFor(() -> game.tileMap.scrollPos < 500);
		for (char key : "639".toCharArray()) {
			press(key);
			assertFalse(LevelScreen.turnedBack);
			// The pairs are '6' and '4', '3' and '1', '9' and '7': each key's partner turns the
			// pan back.
			press("417".charAt("639".indexOf(key)));
			assertTrue(LevelScreen.turnedBack);
		}
		press('6');
		int x = game.tileMap.scrollPos;
		waitFor(() -> game.tileMap.scrollPos > x + 10);
	}
}
