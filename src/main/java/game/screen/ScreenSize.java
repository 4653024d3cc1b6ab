package game.screen;

/**
 * The size of the full screen canvas the layout is made for.
 */
public final class ScreenSize {
	/**
	 * Tests paint the canvas into an image of exactly this size.
	 */
	public static final int width = 240;
	public static final int height = 320;
}
