/*
 * Loads a .spe sprite sheet: a header, per-frame sizes, offsets and data offsets, a 16-bit
 * palette, then packed palette indices, with 16-bit fields stored low byte first. Up to depth 20,
 * all pixels are expanded at load and the palette is dropped. Above 20, the data stays packed and
 * decodeFrame expands one frame into the start of pixels. draw hands the frame to drawPixels in
 * format 4444.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class SpriteSheet {
	private short[] pixels = null;
	private short[] frameOffsets = null;
	public byte[] frameWidths = null;
	public byte[] frameHeights = null;
	public byte[] offsetsX = null;
	public byte[] offsetsY = null;
	/**
	 * Starts at 1 so the constructor's decodeFrame(0) is not skipped.
	 */
	public int frameIndex = 1;
	public int frameCount;
	public short originX = 0;
	public short originY = 0;
	public short totalWidth;
	public short totalHeight;
	public int flipMode = 0;
	private boolean transparent = true;
	private short[] palette = null;
	private byte[] packedData = null;
	private byte depth; // above 20 the pixels stay packed and are unpacked per frame
	private int currentOffset;
	static boolean useLegacyPalette = false;
	static final int[] paletteSeed = {0xF3CD, 0xF03D};

	public SpriteSheet(String s) {
		try {
			InputStream inStream = getClass().getResourceAsStream(s.concat(".spe"));

			depth = (byte) inStream.read();
			byte paletteSize = (byte) inStream.read();
			transparent = inStream.read() == 1;
			frameCount = inStream.read();
			totalWidth = (short) (inStream.read() | inStream.read() << 8);
			totalHeight = (short) (inStream.read() | inStream.read() << 8);
			frameWidths = new byte[frameCount];
			frameHeights = new byte[frameCount];
			offsetsX = new byte[frameCount];
			offsetsY = new byte[frameCount];
			frameOffsets = new short[frameCount];
			inStream.read(frameWidths);
			inStream.read(frameHeights);
			inStream.read(offsetsX);
			inStream.read(offsetsY);
			for (int i = 0; i < frameCount; i++)
				frameOffsets[i] = (short) (inStream.read() | inStream.read() << 8);

			palette = new short[paletteSize];
			for (int i = 0; i < paletteSize; i++)
				palette[i] = (short) (inStream.read() | inStream.read() << 8);
			// Entries 1 and 3 are replaced by the paletteSeed values.
			if (useLegacyPalette) {
				for (int i = 0; i < paletteSize; i++) {
					palette[1] = (short) paletteSeed[0];
					palette[3] = (short) paletteSeed[1];
				}

			}
			int dataLength = inStream.read() | inStream.read() << 8;
			if (depth > 20) {
				packedData = new byte[dataLength + 2];
				new DataInputStream(inStream).readFully(packedData, 0, dataLength);
				// Has room for any frame, plus 4 entries for the up to 3 pixels a frame's last
				// packed byte writes past its count.
				pixels = new short[totalWidth * totalHeight + 4];
			} else {
				// Depth 4 packs four 2-bit pixels per byte (shift 2, mask 3), and depth 16 packs
				// two 4-bit pixels (shift capped at 4, mask 15), low bits first; at depth 16, byte
				// 0xA3 yields entries 3 then 10.
				int pixelsPerByte = 8;
				if (depth == 4) pixelsPerByte = 4;
				else if (depth == 16) pixelsPerByte = 2;
				pixels = new short[dataLength * pixelsPerByte];
				int byteIdx = 0;
				int shift = depth >> 1;
				if (shift > 2) shift = 4;
				int mask = depth - 1;
				do {
					int packedByte = inStream.read();
					int pixelPos = byteIdx * pixelsPerByte;
					int k = 0;
					do {
						pixels[pixelPos] = palette[packedByte & mask];
						packedByte >>= shift;
						pixelPos++;
					} while (++k < pixelsPerByte);
				} while (++byteIdx < dataLength);
				palette = null;
			}
			inStream.close();
		} catch (Exception e) {
		}
		decodeFrame(0);
		System.gc();
	}

	public void decodeFrame(int i) {
		// Selecting the current frame again does no work.
		if (frameIndex != i)
			if (depth <= 16)
				currentOffset = frameOffsets[i];
			else {
				currentOffset = 0;
				int pixelCount = frameWidths[i] * frameHeights[i];
				int dataOffset = frameOffsets[i];
				// Depth 36 packs two 4-bit indices per byte, and other packed depths four 2-bit
				// ones. Each decode goes to offset 0, so only one frame is valid at a time.
				if (depth == 36) {
					for (int p = 0; p < pixelCount; p++) {
						pixels[p] = palette[packedData[dataOffset] & 0xF];
						p++;
						pixels[p] = palette[(packedData[dataOffset] & 255) >> 4];
						dataOffset++;
					}

				} else {
					for (int p = 0; p < pixelCount; p++) {
						int bits = packedData[dataOffset] & 255;
						pixels[p] = palette[bits & 3];
						bits >>= 2;
						p++;
						pixels[p] = palette[bits & 3];
						bits >>= 2;
						p++;
						pixels[p] = palette[bits & 3];
						bits >>= 2;
						p++;
						pixels[p] = palette[bits & 3];
						dataOffset++;
					}

				}
			}
		frameIndex = i;
	}

	public void setOrigin(int i, int j) {
		originX = (short) i;
		originY = (short) j;
	}

	public void draw() {
		if (flipMode == 0) {
			BarrowsCanvas.directGraphics.drawPixels(pixels, transparent, currentOffset, frameWidths[frameIndex],
			                                        originX + offsetsX[frameIndex], originY + offsetsY[frameIndex], frameWidths[frameIndex],
			                                        frameHeights[frameIndex], 0, 4444);
		} else {
			// When flipped, x is mirrored within totalWidth: with totalWidth 32, offsetX 4 and
			// width 10, the frame starts 18 pixels right of originX.
			BarrowsCanvas.directGraphics.drawPixels(pixels, transparent, currentOffset, frameWidths[frameIndex],
			                                        originX + totalWidth - offsetsX[frameIndex] - frameWidths[frameIndex], originY + offsetsY[frameIndex],
			                                        frameWidths[frameIndex], frameHeights[frameIndex], flipMode, 4444);
		}
	}
}
