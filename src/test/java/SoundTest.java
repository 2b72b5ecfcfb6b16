/*
 * Plays effects through the game's Sound and checks three rules: a lower priority waits, a higher
 * one overrides, and sound off plays nothing. Killing the player sprite records a vibration only
 * while vibration is on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

/** Job 18: effects play by priority through Sound, none with sound off; damage vibrates. */
public class SoundTest extends GameDriver {
	@Test
	public void soundsPlayByPriorityAndDamageVibrates() throws Exception {
		startGame();
		newGame();
		game.playSound(0, false);
		assertEquals(Sound.SOUND_PLAYING, game.sound.getState());
		game.playSound(3, false); // lower priority than the clip playing
		assertEquals(0, game.currentSound);
		// Waits for clip 0 to end by itself and its priority to fall to 0, so clip 3 can start.
		waitFor(() -> game.sound.getState() == Sound.SOUND_STOPPED && game.soundPriority == 0);
		game.playSound(3, false);
		assertEquals(3, game.currentSound);
		assertEquals(5, game.soundPriority);
		game.playSound(2, false); // a higher priority overrides
		assertEquals(2, game.currentSound);
		waitFor(() -> game.soundPriority == 0);

		game.options[0] = false;
		game.playSound(0, false);
		assertEquals(Sound.SOUND_STOPPED, game.sound.getState());

		// Zeroed so that a duration of 100 must come from the next kill.
		DeviceControl.vibraDuration = 0;
		game.board.killSprite(0);
		assertEquals(100, DeviceControl.vibraDuration);
		game.options[1] = false;
		DeviceControl.vibraDuration = 0;
		game.board.killSprite(0);
		assertEquals(0, DeviceControl.vibraDuration);
	}
}
