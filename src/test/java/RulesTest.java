/*
 * Starts the game once for the class, then checks three things: persistRecord's mask chooses which
 * parts it writes or reads, loadStrings falls back for an unknown locale, and main-menu rows map
 * to results with and without a saved game.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: saving by mask, the language, the menu's entries, the counts. */
public class RulesTest extends GameDriver {
	@BeforeClass
	public static void start() throws Exception {
		startGame();
	}

	@Test
	public void persistRecordMasksKeepTheOtherParts() {
		// A score of -1 written under mask 2 means no saved game, so mask 8 then answers true.
		game.score = -1;
		game.persistRecord(true, 2);
		assertTrue(game.persistRecord(true, 8)); // no saved game
		game.options[0] = false;
		game.options[1] = true;
		game.persistRecord(true, 1);
		game.score = 99;
		game.level = 4;
		game.lives = 2;
		game.persistRecord(true, 2);
		assertFalse(game.persistRecord(true, 8));
		game.highScores[4] = 150;
		game.highScoreNames[4] = "ZED";
		game.persistRecord(true, 4);

		game.options[0] = true;
		game.options[1] = false;
		game.score = game.level = game.lives = 0;
		game.highScores[4] = 0;
		game.highScoreNames[4] = null;
		// Mask 2 reads back only score, level and lives; options and the fifth table slot keep the
		// values set above until mask 5 reads those parts too.
		game.persistRecord(false, 2);
		assertEquals(99, game.score);
		assertEquals(4, game.level);
		assertEquals(2, game.lives);
		assertTrue(game.options[0]); // not asked for
		assertNull(game.highScoreNames[4]);
		game.persistRecord(false, 5);
		assertFalse(game.options[0]);
		assertTrue(game.options[1]);
		assertEquals("ZED", game.highScoreNames[4]);
		assertEquals(150, game.highScores[4]);
		assertEquals("VLAD", game.highScoreNames[0]);
		game.level = 0;
	}

	@Test
	public void stringsFallBackToTheLastLanguage() {
		System.setProperty("microedition.locale", "xx-YY");
		game.strings = new String[0];
		game.loadStrings();
		assertEquals(97, game.strings.length);
		assertEquals("AirAdrenaline", game.strings[0]);
		assertEquals("Version", game.strings[50]);
		assertNull(game.strings[9]);
	}

	static int select(int row) {
		game.menu.setMode(0);
		game.menu.cursor = row;
		game.lastKey = -6;
		game.menu.tickDelay = 0;
		int result = game.menu.handleInput();
		game.lastKey = -1;
		// A result of 0 means the row opened a submenu, so the new mode is returned negated: row 1
		// with no saved game gives mode 2, returned as -2.
		return result == 0 ? -game.menu.currentMode : result;
	}

	@Test
	public void menuEntriesMapWithAndWithoutSavedGame() throws Exception {
		game.score = -1;
		game.persistRecord(true, 2); // no saved game
		assertArrayEquals(new int[] { 10, -2, -3, -4, -5, 999 },
				new int[] { select(0), select(1), select(2), select(3), select(4), select(5) });
		game.score = 0;
		game.persistRecord(true, 2);
		assertArrayEquals(new int[] { 10, 15, -2, -3, -4, -5, 999 },
				new int[] { select(0), select(1), select(2), select(3), select(4), select(5), select(6) });
		game.menu.setMode(0);
	}
}
