import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Levels.bin read through startLevel: the terrain tables, the cell flags and the sprites. */
public class LevelLoadTest extends GameDriver {
	@Test
	public void levelRecordsFillTablesFlagsAndSprites() throws Exception {
		startGame();
		LevelScreen board = newGame();
		TileMap map = game.tileMap;
		// level 1: the home segment at 360 (320 wide), one island of 25 cells at 64, theme 1
		assertEquals(1, map.platformCount);
		assertArrayEquals(new short[] { 360 }, map.platformX);
		assertArrayEquals(new short[] { 320 }, map.platformWidth);
		assertEquals(1, map.variant);
		assertEquals(1, map.islandCount);
		assertEquals(64, map.islandX[0]);
		// The island is 25 cells of 8 pixels, 200 wide, so it covers x 64 to 263.
		assertEquals(200, map.islandWidth[0]);
		assertEquals(40, map.treeSpacing[0]);
		assertEquals(23, board.spriteCount);
		byte[] kinds = new byte[5];
		for (int i = 0; i < 5; i++)
			kinds[i] = LevelScreen.sprites[i].kind;
		// These are the kinds of the first five sprites, in load order.
		assertArrayEquals(new byte[] { 0, 1, 3, 8, 10 }, kinds);
		assertEquals(99, LevelScreen.sprites[5].kind);
		// The index is the kind minus 1 (a kind 4 walker counts at [3]), so zone A wants one kind
		// 1 and one kind 3.
		assertArrayEquals(new short[] { 1, 0, 1, 0, 0, 0 }, board.targetCounts[0]);
		assertEquals(2, board.waveCount);
		assertEquals(11, board.treeFrame);

		// island edges: depth 2 at either end, 3 inside, 1 (the sea) outside
		assertEquals(1, map.getDepthAt(63));
		assertEquals(2, map.getDepthAt(64));
		assertEquals(3, map.getDepthAt(72));
		assertEquals(3, map.getDepthAt(255));
		assertEquals(2, map.getDepthAt(256));
		assertEquals(1, map.getDepthAt(264));
		assertFalse(map.isOccupied(63));
		assertTrue(map.isOccupied(64));
		// With 64 the index is of the island under x, with -128 of the platform; -1 means nothing
		// is there.
		assertEquals(0, map.getIndexAt(100, 64));
		assertEquals(-1, map.getIndexAt(100, -128));
		// home segment edges
		assertFalse(map.hasPlatformAt(359));
		assertTrue(map.hasPlatformAt(360));
		// 360 + 320 - 1 is the last pixel of the home segment.
		assertTrue(map.hasPlatformAt(679));
		assertEquals(0, map.getIndexAt(679, -128));
		// Platforms leave the depth table alone, so x 400 is still sea.
		assertEquals(1, map.getDepthAt(400));
		assertEquals(-1, map.getIndexAt(-8, 64));

		// Each '#2034' skips one level, and each briefing is awaited before the next code.
		for (int level = 2; level <= 5; level++) {
			keys("#2034");
			int next = level;
			waitFor(() -> game.level == next && game.state == 5);
		}
		// level 5: a mirrored type 2 ship at 64, 176 wide, then two islands
		map = game.tileMap;
		assertEquals(2, map.platformType[1]);
		// Cells 8 and 29 are the ship's ends: 64 / 8 = 8 and (64 + 176) / 8 - 1 = 29.
		assertEquals((byte) (0x80 | 1 << 3 | 4 | 2), map.tileFlags[8]);
		assertEquals((byte) (0x80 | 1 << 3 | 4 | 2), map.tileFlags[29]);
		assertFalse(map.hasPlatformAt(240));
		assertEquals(1, map.getIndexAt(64, -128));
		assertEquals(1, game.board.requiredCounts[1]);

		// targetsReached, in the briefing where nothing moves
		board = game.board;
		assertFalse(board.targetsReached());
		for (int zone = 0; zone < 2; zone++)
			board.currentCounts[zone] = board.targetCounts[zone].clone();
		assertFalse(board.targetsReached()); // the ship still floats
		board.collectedCounts[1] = 1;
		assertTrue(board.targetsReached());
		board.currentCounts[0][0]--;
		assertFalse(board.targetsReached());
		board.availableCounts[0] = 0; // a zone with nothing left to destroy is not compared
		assertTrue(board.targetsReached());

		// a platform ending inside a cell (x 20) still flags that cell
		map = new TileMap();
		map.platformCount = 1;
		map.platformX = new short[] { 0 };
		map.platformWidth = new short[] { 20 };
		map.platformType = new byte[] { 0 };
		Method build = TileMap.class.getDeclaredMethod("buildTileMap", int.class);
		build.setAccessible(true);
		build.invoke(map, 20);
		// Width 20 spans cells 0, 1 and 2 (x 16 to 19), so the table has 3 entries.
		assertEquals(3, map.tileFlags.length);
		assertTrue(map.hasPlatformAt(16));
	}
}
