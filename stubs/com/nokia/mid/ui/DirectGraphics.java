/*
 * Stand-in for the phone's own Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no registry
 * serves. It draws 16-bit pixel arrays (formats 4444 ARGB and 444 RGB) and images through MIDP 2.0
 * Graphics; manipulation 8192 mirrors horizontally.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	private static final int FLIP_HORIZONTAL = 8192;
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		// Only the part inside the clip is drawn, as the phone does.
		int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
		int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
		int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
		if (right <= left || bottom <= top)
			return;
		// Only the horizontal flip is honoured here; the rotations and vertical flip that the
		// Nokia API defines are ignored.
		boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean alpha = transparency && format == 4444;
		int[] rgb = new int[(right - left) * (bottom - top)];
		int i = 0;
		for (int row = top - y; row < bottom - y; row++) {
			for (int col = left - x; col < right - x; col++) {
				int p = pixels[offset + row * scanlength + (mirror ? width - 1 - col : col)];
				int a = alpha ? (p >> 12) & 15 : 15;
				rgb[i++] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
			}
		}
		g.drawRGB(rgb, 0, right - left, left, top, right - left, bottom - top, alpha);
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		if (anchor == 0)
			anchor = Graphics.TOP | Graphics.LEFT;
		int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/** MIDP Graphics has no alpha, so the colour is blended over black by its alpha. */
	public void setARGBColor(int argb) {
		int a = (argb >>> 24) & 255;
		g.setColor((((argb >> 16) & 255) * a / 255) << 16 | (((argb >> 8) & 255) * a / 255) << 8
				| (argb & 255) * a / 255);
	}
}
