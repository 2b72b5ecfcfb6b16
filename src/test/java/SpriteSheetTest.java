/*
 * Loads the packed plane sheet and the unpacked palm sheet and checks their frame counts and
 * sizes. Each frame is drawn into a black 40 by 30 image and its pixels are read back, once as is
 * and once mirrored.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

/** The committed sheets of both storage forms read back, decode and draw. */
public class SpriteSheetTest extends GameDriver {
	@BeforeClass
	public static void start() throws Exception {
		startGame();
	}

	/** Draws on the event thread, where the game's own paint cannot swap the graphics meanwhile. */
	static int[] draw(SpriteSheet sheet, int frame, int flip) throws Exception {
		int[] rgb = new int[40 * 30];
		// The draw runs through callSerially, and the latch holds the caller until the pixels are
		// copied into rgb.
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(game.midlet).callSerially(() -> {
			Image image = Image.createImage(40, 30);
			Graphics g = image.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, 40, 30);
			// The sheet draws through the static directGraphics, so it must point at this image's
			// graphics first.
			BarrowsCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
			sheet.decodeFrame(frame);
			sheet.flipMode = flip;
			// Origin (2, 3) puts a frame's top-left pixel at column 2, row 3, read as index
			// 3*40+2.
			sheet.setOrigin(2, 3);
			sheet.draw();
			image.getRGB(rgb, 0, 40, 0, 0, 40, 30);
			done.countDown();
		});
		done.await();
		return rgb;
	}

	@Test
	public void packedSheetDecodesEachFrameToItsPaletteColour() throws Exception {
		SpriteSheet.useLegacyPalette = false;
		SpriteSheet plane = new SpriteSheet("/plane"); // depth 36: 4 bits a pixel, unpacked per frame
		assertEquals(36, plane.frameCount);
		assertEquals(32, plane.totalWidth);
		assertEquals(14, plane.totalHeight);
		for (int frame = 0; frame < plane.frameCount; frame++) {
			assertEquals(32, plane.frameWidths[frame]);
			int[] rgb = draw(plane, frame, 0);
			assertEquals(0xFFFFFF00, rgb[3 * 40 + 2]);
			// A 32 by 14 frame at (2, 3) ends at column 33 and row 16, so row 17 lies below it and
			// stays black.
			assertEquals(0xFFFFFF00, rgb[16 * 40 + 33]);
			assertEquals(0xFF000000, rgb[17 * 40 + 33]);
		}
		SpriteSheet.useLegacyPalette = true; // kind 8's colours
		assertEquals(0xFF33CCDD, draw(new SpriteSheet("/plane"), 4, 0)[3 * 40 + 2]);
		SpriteSheet.useLegacyPalette = false;
	}

	@Test
	public void unpackedSheetKeepsFrameSizesAndMirrors() throws Exception {
		SpriteSheet palm = new SpriteSheet("/palm"); // depth 16: unpacked at load
		assertEquals(8, palm.frameCount);
		assertEquals(10, palm.totalWidth);
		assertEquals(20, palm.totalHeight);
		assertEquals(20, palm.frameHeights[0]);
		assertEquals(6, palm.frameWidths[1]);
		assertEquals(8, palm.frameHeights[1]);
		assertEquals(12, palm.offsetsY[1]);
		int[] plain = draw(palm, 1, 0);
		// Frame 1 is 6 wide and sits 12 rows down, so row 15 (3+12) is its top row; column 8 (2+6)
		// lies just past it.
		assertEquals(0xFF00CC00, plain[15 * 40 + 2]);
		assertEquals(0xFF000000, plain[15 * 40 + 8]);
		int[] mirrored = draw(palm, 1, 8192); // the broken stump sits at the other side
		assertEquals(0xFF000000, mirrored[15 * 40 + 2]);
		assertEquals(0xFF00CC00, mirrored[15 * 40 + 8]);
		assertEquals(0xFF000000, mirrored[14 * 40 + 8]);
	}
}
