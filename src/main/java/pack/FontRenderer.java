package pack;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawn from /font.png: each glyph sits in a fixed 5x6 cell of that sheet, but the pen
 * advances by the glyph's own width.
 */
public class FontRenderer {

	private Image fontImage;
	public static final int CHAR_WIDTH = 5;
	public static final int CHAR_HEIGHT = 6;
	private int[] charWidths = { 1, 1, 3, 5, 5, 5, 4, 1, 2, 2, 3, 3, 2, 3, 2, 5,
			3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1, 3, 3, 3, 3, 5, 4, 4, 3, 4, 3, 3,
			3, 4, 1, 3, 4, 3, 5, 5, 4, 4, 4, 4, 4, 3, 4, 5, 5, 5, 5, 3, 2, 5, 2,
			3, 3, 2, 3, 3, 3, 3, 4, 3, 3, 3, 1, 2, 3, 1, 5, 3, 3, 3, 3, 2, 2, 2,
			3, 3, 3, 3, 3, 3, 3, 1, 3, 4, 5, 4, 4, 4, 4, 4, 4, 5, 4, 3, 3, 3, 3,
			2, 2, 3, 3, 5, 4, 4, 4, 4, 4, 4, 5, 5, 4, 4, 4, 4, 4, 5, 4, 3, 3, 3,
			3, 3, 3, 4, 3, 4, 4, 4, 4, 2, 2, 3, 3, 4, 3, 3, 3, 4, 4, 3, 5, 5, 3,
			3, 3, 3, 3, 3, 3 };

	public FontRenderer() {
		try {
			fontImage = loadImage("/font.png");
		} catch (IOException ioe) {
			System.err.println("Failed initialising Font!");
		}
	}

	/**
	 * Logs the failing name and rethrows. The constructor then swallows the error, leaving
	 * fontImage null, and every draw call returns without drawing.
	 */
	protected static Image loadImage(String name) throws IOException {
		Image img = null;

		try {
			img = Image.createImage(name);
		} catch (IOException e) {
			System.err.println("Failed loading image " + name + "! ");
			throw e;
		}
		return img;
	}

	/**
	 * Computes the clip base coordinates for the given char and writes them
	 * into 'offset'
	 * 
	 * @param c
	 * @param offset
	 *            [0]=offset by x, [1]=offset by y
	 */
	private void computeGlyphOffset(char c, int offset[]) {

		int offsetX = 0, offsetY = 0;

		// Glyph cells are laid out 32 to a row. Codes 32-127 fill rows 0-2: 'A' (65) gives y
		// (2-1)*6 = 6 and x 1*5 = 5. Any other code keeps 0,0, the cell of code 32.
		if (c > 31 && c < 128) {
			offsetY = (c / 32 - 1) * CHAR_HEIGHT;
			offsetX = (c % 32) * CHAR_WIDTH;
		}
		// Codes from 192 continue at row 3: 192 gives y (128/32-1)*6 = 18 and x 0.
		if (c > 191) {
			offsetY = ((c - 64) / 32 - 1) * CHAR_HEIGHT;
			offsetX = (c % 32) * CHAR_WIDTH;
		}

		offset[0] = offsetX;
		offset[1] = offsetY;
	}

	/**
	 * Draws the given char on given position
	 * 
	 * @param g
	 *            graphics
	 * @param ch
	 *            character to be drawn
	 * @param x
	 * @param y
	 */
	private void drawChar(Graphics g, char ch, int x, int y) {
		int[] offset = new int[2];

		if (fontImage == null) {
			return;
		}

		computeGlyphOffset(ch, offset);

		// Clipping to one cell lets only the wanted glyph show while the whole sheet is drawn
		// shifted by its offset.
		g.setClip(x, y, CHAR_WIDTH, CHAR_HEIGHT);
		g.drawImage(fontImage, x - offset[0], y - offset[1], 0);
	}

	/**
	 * Draws a String on given coordinates
	 * 
	 * @param g
	 * @param string
	 * @param x
	 * @param y
	 */
	protected void drawString(Graphics g, String string, int x, int y) {
		int[] offset = new int[2];
		int offsetX = x;

		if (fontImage == null) {
			return;
		}

		// The clip is left set to the last glyph's cell.
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			computeGlyphOffset(c, offset);
			g.setClip(offsetX, y, CHAR_WIDTH, CHAR_HEIGHT);
			g.drawImage(fontImage, offsetX - offset[0], y - offset[1], 0);

			// charWidths holds 160 entries: codes 32-127 map to 0-95 and 192-255 map to 96-159.
			if (c > 31 && c < 128) {
				c = (char) (c - 32);
			} else if (c >= 192 && c < 256) {
				c = (char) (c - 96);
			} else {
				c = 0; // no glyph: the width of a space
			}
			// One pixel of spacing follows each glyph: 'A' is index 33, width 4, so the pen
			// advances 5.
			offsetX += charWidths[c] + 1;
		}
	}

	public int countChar(String s, char c) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Only end is clamped to the length; begin is used as given.
	 */
	public String substring(String s, int begin, int end) {
		String temp = "";
		if (end > s.length()) {
			end = s.length();
		}
		for (int i = begin; i < end; i++) {
			temp += s.charAt(i);
		}
		return temp;
	}

	public String removeChar(String s, char c) {
		String temp = "";
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != c) {
				temp += s.charAt(i);
			}
		}
		return temp;
	}
}
