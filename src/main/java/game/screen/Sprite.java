package game.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, and animations made of frames. An .ajo holds: the frame count (a
 * byte), for each frame its x and y in the image (shorts), width and height (bytes); the
 * animation count (a byte), for each animation its length and its frame numbers (bytes); then
 * the length of a PNG image (int) and its bytes. A frame lasts 10 units of the time given to draw.
 */
public final class Sprite {
	/**
	 * The number of frames of each animation.
	 */
	public int[] frames;
	private int[][] animations;
	private int[] frameX;
	private int[] frameY;
	private int[] frameWidth;
	private int[] frameHeight;
	private Image image;

	public Sprite(byte[] data) {
		int pos = 0;
		// Counts are unsigned bytes, so there are at most 255 frames and at most 255 animations.
		int count = data[pos++] & 0xFF;
		frameX = new int[count];
		frameY = new int[count];
		frameWidth = new int[count];
		frameHeight = new int[count];
		for(int i = 0; i < count; i++) {
			// X and y are unsigned big-endian shorts, 0 to 65535. Each frame takes 6 bytes, so
			// with 3 frames the animation count is at index 19.
			frameX[i] = (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
			frameY[i] = (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
			frameWidth[i] = data[pos + 4] & 0xFF;
			frameHeight[i] = data[pos + 5] & 0xFF;
			pos += 6;
		}
		count = data[pos++] & 0xFF;
		frames = new int[count];
		animations = new int[count][];
		for(int i = 0; i < count; i++) {
			frames[i] = data[pos++] & 0xFF;
			animations[i] = new int[frames[i]];
			for(int j = 0; j < frames[i]; j++) {
				// Entries index the frame arrays, so each must be below the frame count.
				animations[i][j] = data[pos++] & 0xFF;
			}
		}
		// The PNG starts right after its 4-byte big-endian length.
		int length = (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
		image = Image.createImage(data, pos + 4, length);
	}

	/**
	 * Draws the frame of the animation at that time; without loop the last frame stays.
	 */
	public void draw(Graphics g, int animation, long time, int x, int y, byte transform, boolean loop) {
		int count = frames[animation];
		// Time 57 gives index 5, which becomes 1 when looping over 4 frames.
		int index = (int) (time / 10);
		if(loop) {
			index %= count;
		} else if(index >= count) {
			index = count - 1;
		}
		// A negative time gives a negative index, and % keeps the sign, so it is clamped to the
		// first frame.
		if(index < 0) {
			index = 0;
		}
		drawFrame(g, animations[animation][index], x, y, transform);
	}

	public void drawFrame(Graphics g, int frame, int x, int y, byte transform) {
		g.drawRegion(image, frameX[frame], frameY[frame], frameWidth[frame], frameHeight[frame], transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public int getFrameWidth(int frame) {
		return frameWidth[frame];
	}

	public int getFrameHeight(int frame) {
		return frameHeight[frame];
	}
}
