/*
 * Runs the text menus on a 96-pixel-wide screen. setMode fills rowIndices with the title string in
 * slot 0 and one entry per row after it. handleInput turns canvas.lastKey into cursor moves,
 * scroll targets and an action code. paint eases paintOffset toward targetOffset and draws the
 * rows in the band from y 13 to 54. menuMode 0 ignores the back key, and menuMode 2 shows rows
 * without a highlight or confirm.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen {
	private final int[] menuHeights = new int[2];
	/**
	 * Row pitch is the font height minus 1 for the small font and plus 1 for the title font.
	 */
	private final int[] menuSpacing = new int[2];
	Font[] fonts;
	long lastTickTime;
	long tickDelay;
	BarrowsCanvas canvas;
	int fontIndex;
	int cursor;
	int rowCount;
	int menuMode;
	short[] rowIndices;
	int paintOffset;
	int targetOffset;
	int currentMode;
	int previousMode;
	static Font titleFont = null;
	static Font smallFont = null;
	byte[] singleByte;
	byte[] twoBytes;
	String valueText;
	char[] charBuffer;

	public MenuScreen(BarrowsCanvas c) {
		fonts = new Font[2];
		lastTickTime = 0;
		tickDelay = 0;
		rowIndices = new short[43];
		currentMode = 0;
		singleByte = new byte[1];
		twoBytes = new byte[2];
		valueText = null;
		charBuffer = new char[400];
		canvas = c;
		smallFont = Font.getFont(0, 1, 0);
		titleFont = Font.getFont(32, 0, 8);
		fonts[0] = smallFont;
		menuHeights[0] = smallFont.getHeight();
		menuSpacing[0] = menuHeights[0] - 1;
		fonts[1] = titleFont;
		menuHeights[1] = titleFont.getHeight();
		menuSpacing[1] = menuHeights[1] + 1;
		for (int i = 0; i < 20; i++)
			charBuffer[i] = '.';
	}

	/**
	 * setMode and paint are synchronized, so the row table does not change while paint, which runs
	 * on a different thread, is reading it.
	 */
	public synchronized void setMode(int mode) {
		// Cursor and scroll are reset only on a real change, so rebuilding the current mode keeps
		// the position.
		if (mode != currentMode) {
			previousMode = currentMode;
			currentMode = mode;
			paintOffset = 0;
			targetOffset = 0;
			cursor = 0;
		}
		switch (mode) {
			case 0:
			case 6:
				// main menu (mode 0 or 6)
				rowIndices[0] = 0;
				fontIndex = 0;
				// With no saved game, the Continue entry (string 7) is left out. Otherwise it takes
				// row 2 and the later rows move down by one.
				boolean noSavedGame = canvas.persistRecord(true, 8);
				if (noSavedGame) {
					rowCount = 7; // 6 items
				} else {
					rowCount = 8; // 7 items
				}

				if (mode == 6) menuMode = 1;
				else menuMode = 0;

				// With a saved game, rows 1 to 7 get strings 1, 7, 2, 3, 4, 5, 6, because row 2 is
				// overwritten and offset -1 shifts the rest back.
				int offset = 0;
				for (int i = 1; i < rowCount; i++) {
					rowIndices[i] = (short) (i + offset);
					if (i == 2 && !noSavedGame) {
						rowIndices[i] = (short) 7;
						offset = -1;
					}
				}
				break;

			case 2:
				// high scores table
				rowIndices[0] = 2;
				fontIndex = 0;
				rowCount = 6; // 5 high score entries
				menuMode = 2;
				for (int i = 0; i < 5; i++) {
					int rowWidth = fonts[fontIndex].stringWidth(canvas.highScoreNames[i] + canvas.highScores[i]);
					// number of filler dots between name and score
					int dots;
					// Adds dots while the row stays under 86 pixels wide, at most 20; the slot
					// holds this count, not a string index.
					for (dots = 0; dots < 20 && (rowWidth + fonts[fontIndex].charsWidth(charBuffer, 0, dots)) < 86; dots++)
						;
					rowIndices[i + 1] = (short) dots;
				}
				break;

			case 3:
				rowIndices[0] = 15;
				fontIndex = 0;
				rowCount = 3;
				menuMode = 3;
				if (canvas.options[0]) rowIndices[1] = 17;
				else rowIndices[1] = 16;
				if (canvas.options[1]) rowIndices[2] = 19;
				else rowIndices[2] = 18;
				break;

			case 4:
			{
				rowIndices[0] = 14;
				fontIndex = 1;
				rowCount = 43;
				menuMode = 2;
				for (int i = 0; i < rowCount - 1; i++)
					rowIndices[i + 1] = (short) (55 + i);
				break;
			}

			case 5:
				rowIndices[0] = 5;
				fontIndex = 0;
				rowCount = 7;
				menuMode = 2;
				for (int i = 0; i < rowCount - 1; i++)
					rowIndices[i + 1] = (short) (49 + i);
				break;
		}
		lastTickTime = System.currentTimeMillis();
	}

	public int handleInput() {
		int result = 0;
		// Calls made within tickDelay of the last one do nothing.
		if (System.currentTimeMillis() - lastTickTime < tickDelay) return 0;

		// Back returns 100 from mode 6; otherwise it goes to previousMode and gives 1 when that is
		// the options menu.
		if (canvas.lastKey == -7 && menuMode != 0) {
			if (currentMode != 6) {
				setMode(previousMode);
				if (previousMode == 3) result = 1;
			} else result = 100;
		} else if ((canvas.lastKey == -6 || canvas.lastKey == Canvas.KEY_NUM5) && menuMode != 2) {
			if (currentMode == 3) {
				canvas.options[cursor] = !canvas.options[cursor];
				int saved = cursor;
				setMode(currentMode);
				cursor = saved;
			} else if (currentMode == 6 || currentMode == 0) {
				int i = cursor;
				// Maps the cursor to the saved-game layout. When persistRecord(true, 8) is true
				// there is no Continue row, so cursor 1 becomes 2. Row 0 gives 10, row 1 gives 15,
				// rows 2 to 5 open those modes, and row 6 gives 999.
				if (i > 0 && canvas.persistRecord(true, 8)) i++;
				if (i == 0) result = 10 + i;
				else if (i == 1) result = 15;
				else if (i <= 5) setMode(i);
				else result = 999;
			}
		} else if (canvas.lastKey == -2 || canvas.lastKey == Canvas.KEY_NUM8) {
			if (menuMode != 2) {
				if (cursor < rowCount - 2) {
					// Row k is drawn at y 13 + font height + k * pitch + offset; when the row
					// below the new cursor crosses 54 at its midpoint, the view scrolls one pitch.
					if (13 + menuHeights[fontIndex] + (cursor + 2) * menuSpacing[fontIndex] +
					    targetOffset + (menuSpacing[fontIndex] >> 1) > 54)
						targetOffset -= menuSpacing[fontIndex];
					cursor++;
				}
			} else {
				// Lists have no highlight, so the cursor keeps stepping until the view scrolls one
				// pitch or the end is reached.
				boolean stepping = true;
				while (stepping)
					if (cursor < rowCount - 2) {
						cursor++;
						if (13 + menuHeights[fontIndex] + (cursor + 1) * menuSpacing[fontIndex] +
						    targetOffset + (menuSpacing[fontIndex] >> 1) > 54) {
							targetOffset -= menuSpacing[fontIndex];
							stepping = false;
						}
					} else stepping = false;
			}
		} else if (canvas.lastKey == -1 || canvas.lastKey == Canvas.KEY_NUM2)
			if (menuMode != 2) {
				if (cursor > 0) {
					cursor--;
					// Mirrors the downward check, this time against the top edge at 13.
					if (13 + menuHeights[fontIndex] + (cursor - 1) * menuSpacing[fontIndex] +
					    targetOffset + (menuSpacing[fontIndex] >> 1) < 13)
						targetOffset += menuSpacing[fontIndex];
				}
			} else {
				boolean stepping = true;
				while (stepping)
					if (cursor > 0) {
						cursor--;
						if (13 + menuHeights[fontIndex] + (cursor - 1) * menuSpacing[fontIndex] +
						    targetOffset + (menuSpacing[fontIndex] >> 1) < 13) {
							targetOffset += menuSpacing[fontIndex];
							stepping = false;
						}
					} else stepping = false;
			}
		lastTickTime = System.currentTimeMillis();
		// A zero delay becomes 500 ms and any other delay 100 ms.
		if (tickDelay == 0) tickDelay = 500;
		else tickDelay = 100;
		return result;
	}

	public synchronized void paint(Graphics g) {
		// Moves 4 pixels per paint, clamped so it never overshoots.
		if (targetOffset > paintOffset) {
			paintOffset += 4;
			if (targetOffset < paintOffset) paintOffset = targetOffset;
		} else if (targetOffset < paintOffset) {
			paintOffset -= 4;
			if (targetOffset > paintOffset) paintOffset = targetOffset;
		}
		g.setColor(0xffffff);
		g.setFont(titleFont);
		// The soft-key labels sit at y 55, below the list band.
		if (menuMode != 2)
			g.drawString(canvas.strings[21], 2, 55, 0);
		if (menuMode > 0) {
			valueText = canvas.strings[20];
			g.drawString(valueText, 96 - titleFont.stringWidth(valueText) - 2, 55, 0);
		}
		g.setColor(0xffffff);
		g.setFont(smallFont);
		g.drawString(canvas.strings[rowIndices[0]], 48, 1, Graphics.TOP | Graphics.HCENTER);
		g.setClip(0, 13, 96, 41);
		g.setFont(fonts[fontIndex]);
		// Rows at or above j lie wholly above the band and are skipped; the loop ends once i
		// passes 54.
		int i = 13 + menuHeights[fontIndex] + paintOffset;
		int j = 13 - menuHeights[fontIndex];
		for (int k = 0; k < rowCount - 1 && i <= 13 + 41; i += menuSpacing[fontIndex], k++)
			if (i > j) {
				String s;
				if (k == cursor && menuMode != 2) {
					s = canvas.strings[rowIndices[k + 1]];
					// The selected row gets a translucent rounded box 10 pixels wider on each side
					// than its text; unselected rows use black text.
					BarrowsCanvas.directGraphics.setARGBColor(0x60f0f0f0);
					int textWidth = fonts[fontIndex].stringWidth(s);
					g.fillRoundRect(48 - (textWidth >> 1) - 10, i - 1, textWidth + 20, menuHeights[fontIndex], 8, 8);
					g.setColor(0xffffff);
				} else {
					if (currentMode == 2)
						s = canvas.highScoreNames[k] + String.valueOf(charBuffer, 0, rowIndices[k + 1]) + canvas.highScores[k];
					else if (currentMode == 5) {
						s = canvas.strings[rowIndices[k + 1]];
						if (s.equals("Version"))
							s = s + " " + canvas.midlet.getAppProperty("MIDlet-Version");
					} else s = canvas.strings[rowIndices[k + 1]];
					g.setColor(0);
				}
				g.drawString(s, 48, i, Graphics.TOP | Graphics.HCENTER);
			}
	}
}
