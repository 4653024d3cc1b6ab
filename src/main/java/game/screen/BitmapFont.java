package game.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font whose glyphs are regions of one image. A .nfont holds: the glyph height, the spacing
 * between glyphs and lines, the glyph count, then for each glyph its char, its x in the image
 * (shorts) and its width (a byte), then the length of a PNG image (int) and its bytes.
 */
public final class BitmapFont {
	public int height;
	public int spacing;
	private char[] chars;
	private int[] glyphX;
	private int[] glyphWidth;
	private Image image;

	/**
	 * Reads the .nfont layout in order. A truncated array throws. The glyph count is read
	 * unsigned, so it can be up to 65535.
	 */
	public static BitmapFont load(byte[] data) {
		BitmapFont font = new BitmapFont();
		int pos = 0;
		// Height and spacing are single unsigned bytes, 0 to 255.
		font.height = data[pos++] & 0xFF;
		font.spacing = data[pos++] & 0xFF;
		int count = readShort(data, pos);
		pos += 2;
		font.chars = new char[count];
		font.glyphX = new int[count];
		font.glyphWidth = new int[count];
		for(int i = 0; i < count; i++) {
			font.chars[i] = (char) readShort(data, pos);
			font.glyphX[i] = readShort(data, pos + 2);
			font.glyphWidth[i] = data[pos + 4] & 0xFF;
			// Each glyph entry takes 5 bytes: the char (2), its x (2) and its width (1).
			pos += 5;
		}
		// A big-endian int. The PNG bytes start right after these four bytes.
		int length = (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
		font.image = Image.createImage(data, pos + 4, length);
		return font;
	}

	/**
	 * Unsigned big-endian, 0 to 65535. Level.readShort sign-extends instead.
	 */
	private static int readShort(byte[] data, int pos) {
		return (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
	}

	/**
	 * The glyph of c, or -1 when the font has none.
	 */
	private int glyph(char c) {
		// A linear search. When a char is listed twice, its first entry wins.
		for(int i = 0; i < chars.length; i++) {
			if(chars[i] == c) {
				return i;
			}
		}
		return -1;
	}

	private int charWidth(char c) {
		int i = glyph(c);
		// A char with no glyph still takes half the height as blank space. With height 14 it takes
		// 7 pixels.
		return i < 0 ? height / 2 : glyphWidth[i];
	}

	public int measure(char[] text) {
		int width = 0;
		for(int i = 0; i < text.length; i++) {
			width += charWidth(text[i]) + spacing;
		}
		// Spacing follows every char, and the last one is taken off. Widths 5 and 6 with spacing 1
		// give 5+1+6+1-1 = 12. Empty text gives 0.
		return width > 0 ? width - spacing : 0;
	}

	/**
	 * Draws one line; the anchor takes LEFT, HCENTER or RIGHT and TOP, VCENTER or BOTTOM.
	 */
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		// HCENTER is tested first, so an anchor with both HCENTER and RIGHT centres.
		if((anchor & Graphics.HCENTER) != 0) {
			x -= measure(text.toCharArray()) / 2;
		} else if((anchor & Graphics.RIGHT) != 0) {
			x -= measure(text.toCharArray());
		}
		if((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		} else if((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		for(int i = 0; i < text.length(); i++) {
			int glyph = glyph(text.charAt(i));
			if(glyph >= 0) {
				g.drawRegion(image, glyphX[glyph], 0, glyphWidth[glyph], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
			}
			// A char with no glyph still advances by charWidth, so the drawn line matches measure.
			x += charWidth(text.charAt(i)) + spacing;
		}
	}

	/**
	 * Draws the text wrapped into the box, breaking lines at spaces and at '\n'. The anchor places
	 * each line across the box and the block of lines in it.
	 */
	public void drawTextBox(Graphics g, String text, int x, int y, int w, int h, int anchor) {
		Vector lines = new Vector();
		int start = 0;
		// The test is <=, so a text ending in '\n' gets a last empty line and an empty text gives
		// one empty line. The loop ends when start passes the length.
		while(start <= text.length()) {
			int end = text.indexOf('\n', start);
			if(end < 0) {
				end = text.length();
			}
			String paragraph = text.substring(start, end);
			// Only a space after index 0 can split the line. A paragraph with no such space stays
			// one line, even when it is wider than w.
			while(measure(paragraph.toCharArray()) > w && paragraph.indexOf(' ') > 0) {
				int cut = paragraph.lastIndexOf(' ');
				// Steps back to earlier spaces until the head fits. A cut of 0 or -1 means no head
				// fits.
				while(cut > 0 && measure(paragraph.substring(0, cut).toCharArray()) > w) {
					cut = paragraph.lastIndexOf(' ', cut - 1);
				}
				if(cut <= 0) {
					// Then it cuts at the first space, so the first word overflows on a line of
					// its own. The loop condition makes this index above 0.
					cut = paragraph.indexOf(' ');
				}
				lines.addElement(paragraph.substring(0, cut));
				// The space at the cut is dropped from both lines.
				paragraph = paragraph.substring(cut + 1);
			}
			lines.addElement(paragraph);
			start = end + 1;
		}
		int lineStep = height + spacing;
		int top = y;
		if((anchor & Graphics.VCENTER) != 0) {
			// The block's height leaves out the spacing after the last line. Three lines of height
			// 12 with spacing 2 take 3*14-2 = 40.
			top = y + h / 2 - (lines.size() * lineStep - spacing) / 2;
		} else if((anchor & Graphics.BOTTOM) != 0) {
			top = y + h - (lines.size() * lineStep - spacing);
		}
		int left = x;
		int across = Graphics.LEFT;
		if((anchor & Graphics.HCENTER) != 0) {
			left = x + w / 2;
			across = Graphics.HCENTER;
		} else if((anchor & Graphics.RIGHT) != 0) {
			left = x + w;
			across = Graphics.RIGHT;
		}
		for(int i = 0; i < lines.size(); i++) {
			drawString(g, (String) lines.elementAt(i), left, top + i * lineStep, across | Graphics.TOP);
		}
	}
}
