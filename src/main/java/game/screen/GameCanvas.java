/*
 * Runs the game's screen on the MIDP Canvas: runLoop advances fixed 40 ms logic ticks through
 * updateTick and repaints after them, and key events queued in textInput are acted on one per
 * tick. gameState selects the phase: 0 is the timed intro images and asset loading in updateStage,
 * 3 a splash, 1 the menus, and 2 play, handed to GameLogic and Level. paint follows the same
 * switch. Menus are arrays of command ids from menuLayouts with a four-deep back stack, and
 * handleCommand turns each id into a screen change, dialog, game start or online call. Most state
 * is static and shared with the game classes, and saved games and leaderboard requests are
 * serialized here with Data streams.
 */
package game.screen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pinball.PMIDlet;

public final class GameCanvas extends Canvas {
	/**
	 * Record name used by saveGame, loadSavedGame and the record delete in handleCommand.
	 */
	public static String saveFileName = "savedgame";
	public DialogBox overlay = null;
	public static final int halfWidth = ScreenSize.width >> 1;
	/**
	 * Phase read by paint, updateTick and the key dispatchers: 0 intro images and loading, 1
	 * menus, 2 play, 3 splash.
	 */
	public static byte gameState = 0;
	/**
	 * Index into menuLayouts and into texts for the title; screen 3 takes its labels from the
	 * language lists, and screen 6 shows the score table while scoreEntries is set.
	 */
	public static byte screenId = 0;
	public static Image zedImage;
	public static int zedX;
	public static int zedY;
	public static int zedHeight;
	public static Image licenseBackground;
	public static int licenseBackgroundX;
	public static int licenseBackgroundY;
	public static int licenseBackgroundWidth;
	public static int licenseBackgroundHeight;
	public static Image logoImage;
	public static int logoX;
	public static int logoY;
	public static int logoWidth;
	public static int logoHeight;
	public static int logoMargin;
	/**
	 * Frame clock value when the current intro step began; -1 makes updateStage take the next
	 * reading as the start.
	 */
	public static long stageStartTime;
	/**
	 * Intro step from 0 to 3, moved on by advanceStage; drawLicense draws images only for steps 1
	 * and 2.
	 */
	public static int stage = 0;
	public static BitmapFont font;
	public static BitmapFont lcdFont1;
	public static BitmapFont lcdFont2;
	public static KeyInput textInput = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
	public static Image displayImage;
	public static Image displayInferiorA;
	public static Image displayInferiorB;
	public static Image highsRedImage;
	public static Image highsGreenImage;
	public static Image menuImage;
	public static Image arrowsImage;
	public static Image backgroundImage;
	/**
	 * Number of characters frames, counting from frame 1, that the loading screen draws;
	 * refreshProgress(true) adds one.
	 */
	public static int pulseCount = 1;
	public static Sprite characters;
	public static int charactersX;
	public static int charactersY;
	public static Sprite fireball;
	/**
	 * True while the fireball head is still sliding in after the selected row moved.
	 */
	public boolean needsRedraw = true;
	public static int fireballY = 0;
	/**
	 * Pixels the fireball head sits left of its resting place; reset to the screen width whenever
	 * the selected row moves.
	 */
	public static int fireballOffset = 0;
	public static String menuMidiName = "menu.mid";
	public static int menuTrack;
	/**
	 * Bit 1 shows texts[34] at the left of the footer, and bits 2, 4 and 8 show texts[35] to
	 * texts[37] at the right; in setScreen, bit 4 also pushes the current screen.
	 */
	public static byte buttonMask = 0;
	public static final int lineWidth = ScreenSize.width - 4;
	public long splashStart;
	public static Image splashImage;
	/**
	 * Milliseconds of ticks since the last sendPlayTime, 40 added per tick.
	 */
	public static long playTime = 0L;
	public static int bonusIndex = 0;
	// Menu command ids shown on each screen
	public static final short[][] menuLayouts = {{7, 17, 9, 10, 11, 12, 13}, {15, 14}, {17, 18}, PMIDlet.languageMenu, {19, 20},
			{24, 25}, {22, 23}, {38, 11, 17, 40}};
	public static String[] texts;
	public static int tableTextStart = 42;
	/**
	 * Command ids of the current screen; selectedIndex and the visible range index into it.
	 */
	public short[] currentLayout;
	/**
	 * First and last rows drawn by drawMenu; computeVisibleRange keeps at most five rows between
	 * them.
	 */
	public static int firstVisibleIndex = 0;
	public static int lastVisibleIndex = 0;
	public int selectedIndex = 0;
	/**
	 * Back stack of screens, with stackDepth as the top index and -1 meaning empty, so at most
	 * four screens can be pushed at once.
	 */
	public byte[] stackScreens = new byte[4];
	public byte[] stackFlags = new byte[4];
	// High nibble: first visible row, low nibble: selected row
	public byte[] stackCursors = new byte[4];
	public int stackDepth = -1;
	public static final int MENU_CENTER_X = halfWidth;
	public static int menuTop;
	/**
	 * Pixel height of one menu row, used when centring the rows and placing the fireball.
	 */
	public int rowHeight = 40;
	public static final int barWidth = ScreenSize.width - 4;
	/**
	 * Top of the progress bar outline, a 6-pixel box that ends 2 pixels above the bottom edge.
	 */
	public static final int barY = ScreenSize.height - 6 - 2;
	public static final int barFillY = barY + 2;
	public static final int barFillWidth = barWidth - 4;
	/**
	 * Loading progress; drawProgressBar divides by progressMax, so it must be non-zero whenever
	 * loading is true.
	 */
	public static int progress = 0;
	public static int progressMax = 0;
	public static boolean loading = false;
	public boolean scrollable;
	/**
	 * Pixel scroll of the score table, kept within 0 to maxScroll and moved one pixel per tick by
	 * updateScroll.
	 */
	public int maxScroll;
	public int scrollOffset;
	public boolean scrollUpHeld;
	public boolean scrollDownHeld;
	public int rowPixelHeight;
	public int visibleRows;
	/**
	 * Animation clock in milliseconds, advanced 40 per tick; intro step timing and sprite
	 * animation read it.
	 */
	public static long frameClock = 0L;
	/**
	 * Position in cheatCode reached so far.
	 */
	public int cheatIndex = 0;
	public boolean cheatUnlocked = false;
	public boolean extraUnlocked = false;
	public char[] cheatCode = {'2', '4', '3', '2', '8', '4', '6', '4'};
	public static boolean running = false;
	public static boolean needsPaint = false;
	/**
	 * System time of the last menu music start; playMenuMusic waits 40 s from this time.
	 */
	public static long musicStartTime = 0L;
	public static long musicTrack = 0L;
	public static long totalElapsed = 0L;
	public static long lastFrameTime;
	/**
	 * Milliseconds from getFrameDelta not yet spent on 40 ms ticks.
	 */
	public static int accumulator;
	public static String[] highscoreLines;
	/**
	 * Rows of the current score table; setting it back to null turns screen 6 from the table back
	 * into its menu.
	 */
	public static ScoreEntry[] scoreEntries;

	/**
	 * Asks for full-screen mode when the canvas is created, before any paint.
	 */
	public GameCanvas() {
		applyFullScreen(true);
	}

	private void applyFullScreen(boolean fullScreen) {
		super.setFullScreenMode(fullScreen);
	}

	/**
	 * Moves the loading bar one step, capped at progressMax, and services the repaint at once so
	 * the bar updates while the caller is still busy loading; passing true also shows one more
	 * characters frame.
	 */
	public static void refreshProgress(boolean forceUpdate) {
		loading = true;
		if(loading) {
			if(forceUpdate) {
				pulseCount++;
			}
			progress++;
			if(progress > progressMax) {
				progress = progressMax;
			}
			PMIDlet.canvas.repaint();
			PMIDlet.canvas.serviceRepaints();
		}
	}

	/**
	 * Stores the top-left that centres zed.png, e.g. a 100x60 image on a 240x320 screen lands at
	 * 70,130.
	 */
	private static void loadZedImage() {
		zedImage = ResourceLoader.getInstance().loadImage("zed.png");
		zedHeight = zedImage.getHeight();
		zedX = (ScreenSize.width >> 1) - (zedImage.getWidth() >> 1);
		zedY = (ScreenSize.height >> 1) - (zedHeight >> 1);
	}

	private static void loadLicenseImages() {
		licenseBackground = ResourceLoader.getInstance().loadImage("nba_license_background.png");
		licenseBackgroundWidth = licenseBackground.getWidth();
		licenseBackgroundHeight = licenseBackground.getHeight();
		logoImage = ResourceLoader.getInstance().loadImage("logo_nba.png");
		logoWidth = logoImage.getWidth();
		logoHeight = logoImage.getHeight();
		// Splits the free width into four margins: one at the left, one at the right and two
		// between the images. E.g. a 240 screen, a 150 background and a 50 logo give margin 10,
		// logo at x 10 and background at x 80.
		logoMargin = (ScreenSize.width - licenseBackgroundWidth - logoWidth) >> 2;
		licenseBackgroundX = ScreenSize.width - licenseBackgroundWidth - logoMargin;
		licenseBackgroundY = (ScreenSize.height >> 1) - (licenseBackgroundHeight >> 1);
		logoX = logoMargin;
		logoY = (ScreenSize.height >> 1) - (logoHeight >> 1);
	}

	/**
	 * Drops the intro images and requests garbage collection before step 3 loads the game assets.
	 */
	public static void releaseLicenseImages() {
		licenseBackground = null;
		logoImage = null;
		zedImage = null;
		System.gc();
	}

	/**
	 * Gives progressMax the value 1 before the first loading frame, so the division in
	 * drawProgressBar has a non-zero divisor.
	 */
	private static void loadSplash() {
		loading = true;
		progressMax = 1;
		splashImage = ResourceLoader.getInstance().loadImage("splash.png");
	}

	/**
	 * The body runs only while font is null, so a loaded set is never loaded twice this way. It
	 * first collects the names of the resources still missing and hands them to preload together,
	 * then builds each object and calls release on its name. Most loads keep an object that
	 * already exists, but backgroundImage and the menu track are loaded each time the body runs.
	 */
	public static void loadGameAssets() {
		if(font != null) {
			return;
		}
		loading = true;
		Vector missingResources = new Vector();
		if(GameSettings.ballImage == null) {
			missingResources.addElement("bola.png");
		}
		if(font == null) {
			missingResources.addElement("font.nfont");
		}
		if(lcdFont1 == null) {
			missingResources.addElement("lcd1.nfont");
		}
		if(lcdFont2 == null) {
			missingResources.addElement("lcd2.nfont");
		}
		if(displayImage == null) {
			missingResources.addElement("display.png");
		}
		if(highsRedImage == null) {
			missingResources.addElement("highs_red.png");
		}
		if(highsGreenImage == null) {
			missingResources.addElement("highs_green.png");
		}
		if(displayInferiorA == null) {
			missingResources.addElement("display_inferior_a.png");
		}
		if(displayInferiorB == null) {
			missingResources.addElement("display_inferior_b.png");
		}
		if(fireball == null) {
			missingResources.addElement("fireball.ajo");
		}
		if(menuImage == null) {
			missingResources.addElement("menu.png");
		}
		if(arrowsImage == null) {
			missingResources.addElement("flechas.png");
		}
		if(characters == null) {
			missingResources.addElement("characters.ajo");
		}
		String[] resourceNames = new String[missingResources.size()];
		for(int i = 0; i < missingResources.size(); ++i) {
			resourceNames[i] = (String)missingResources.elementAt(i);
		}
		ResourceLoader.getInstance().preload(resourceNames);
		if(characters == null) {
			characters = new Sprite(ResourceLoader.getInstance().loadData("characters.ajo"));
		}
		ResourceLoader.getInstance().release("characters.ajo");
		// Fixed sprite offsets for 240-wide and 320-high screens; any other size uses 0 and 31.
		if(ScreenSize.width == 240) {
			charactersX = 20;
		} else {
			charactersX = 0;
		}
		if(ScreenSize.height == 320) {
			charactersY = 42;
		} else {
			charactersY = 31;
		}
		if(GameSettings.ballImage == null) {
			GameSettings.ballImage = ResourceLoader.getInstance().loadImage("bola.png");
		}
		ResourceLoader.getInstance().release("bola.png");
		if(font == null) {
			font = BitmapFont.load(ResourceLoader.getInstance().loadData("font.nfont"));
		}
		ResourceLoader.getInstance().release("font.nfont");
		if(lcdFont1 == null) {
			lcdFont1 = BitmapFont.load(ResourceLoader.getInstance().loadData("lcd1.nfont"));
		}
		ResourceLoader.getInstance().release("lcd1.nfont");
		// This font and the two highscore images are loaded without a null check, so calling the
		// method again with font null reloads them.
		lcdFont2 = BitmapFont.load(ResourceLoader.getInstance().loadData("lcd2.nfont"));
		ResourceLoader.getInstance().release("lcd2.nfont");
		if(displayImage == null) {
			displayImage = ResourceLoader.getInstance().loadImage("display.png");
		}
		ResourceLoader.getInstance().release("display.png");
		highsRedImage = ResourceLoader.getInstance().loadImage("highs_red.png");
		ResourceLoader.getInstance().release("highs_red.png");
		highsGreenImage = ResourceLoader.getInstance().loadImage("highs_green.png");
		ResourceLoader.getInstance().release("highs_green.png");
		if(displayInferiorA == null) {
			displayInferiorA = ResourceLoader.getInstance().loadImage("display_inferior_a.png");
		}
		ResourceLoader.getInstance().release("display_inferior_a.png");
		if(displayInferiorB == null) {
			displayInferiorB = ResourceLoader.getInstance().loadImage("display_inferior_b.png");
		}
		ResourceLoader.getInstance().release("display_inferior_b.png");
		if(fireball == null) {
			fireball = new Sprite(ResourceLoader.getInstance().loadData("fireball.ajo"));
		}
		ResourceLoader.getInstance().release("fireball.ajo");
		if(menuImage == null) {
			menuImage = ResourceLoader.getInstance().loadImage("menu.png");
		}
		ResourceLoader.getInstance().release("menu.png");
		if(arrowsImage == null) {
			arrowsImage = ResourceLoader.getInstance().loadImage("flechas.png");
		}
		ResourceLoader.getInstance().release("flechas.png");
		menuTrack = MusicPlayer.load(menuMidiName);
		backgroundImage = ResourceLoader.getInstance().loadImage("fondo.png");
		ResourceLoader.getInstance().release("fondo.png");
		loading = false;
		// Resets the frame timer so the time spent loading is not counted by the next
		// getFrameDelta.
		lastFrameTime = System.currentTimeMillis();
	}

	private void collectGarbage() {
		System.gc();
	}

	/**
	 * Stores and saves the chosen language, then reads lang.dat into texts and highscores.dat into
	 * highscoreLines; either becomes null if its read fails.
	 */
	private static void loadResources(int language) {
		PMIDlet.language = language;
		PMIDlet.saveSettings();
		texts = readLines("lang.dat");
		highscoreLines = readLines("highscores.dat");
	}

	/**
	 * Replaces every occurrence of find. An empty input or an empty find returns input unchanged,
	 * which avoids an endless loop on indexOf("").
	 */
	private static String replaceAll(String input, String find, String replace) {
		if(input.length() == 0) {
			return input;
		}
		int len;
		int idx;
		if((len = find.length()) == 0) {
			return input;
		}
		String remaining = input;
		StringBuffer result = new StringBuffer();
		// Each pass copies the text before the match plus replace and drops the match. For "a^b^"
		// with "^" to "\n" it appends "a\n", then "b\n", and the empty rest is appended last.
		for(; (idx = remaining.indexOf(find)) != -1; remaining = remaining.substring(idx + len)) {
			if(idx != 0) {
				result.append(remaining.substring(0, idx)).append(replace);
			} else {
				result.append(replace);
			}
		}
		result.append(remaining);
		return result.toString();
	}

	/**
	 * Splits on byte 10 and decodes each line as UTF-8 with its line feed still attached. Only
	 * lines that end in CR LF lose their ending, and bytes after the last line feed are not kept.
	 * Each '^' then becomes a newline, so one entry can span several lines, and any exception
	 * gives null.
	 */
	private static String[] readLines(String resourceName) {
		try {
			byte[] data = ResourceLoader.getInstance().loadData(resourceName);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			Vector lines = new Vector();
			int b;
			while((b = inputStream.read()) != -1) {
				output.write(b);
				if(b != 10) {
					continue;
				}
				lines.addElement(new String(output.toByteArray(), "UTF-8"));
				output.reset();
			}
			String[] result = new String[lines.size()];
			for(int i = 0; i < lines.size(); ++i) {
				result[i] = (String)lines.elementAt(i);
				if(result[i].endsWith("\r\n")) {
					result[i] = result[i].substring(0, result[i].length() - 2);
				}
				result[i] = replaceAll(result[i], "^", "\n");
			}
			return result;
		} catch(Exception ex) {
			return null;
		}
	}

	/**
	 * Reads fields in the same order saveGame writes them, stageProgress twice included, so the
	 * two must change together. It returns false when no record opens or the data ends early, and
	 * fields read before the failure keep their new values. Level.restore runs only after every
	 * array is in place.
	 */
	private static boolean loadSavedGame() {
		DataInputStream input = PMIDlet.openRecord(saveFileName);
		if(input == null) {
			return false;
		}
		try {
			GameSettings.ballState = input.readInt();
			GameSettings.ballX = input.readInt();
			GameSettings.ballY = input.readInt();
			GameSettings.ballSpeedX = input.readInt();
			GameSettings.ballSpeedY = input.readInt();
			GameSettings.ballTimer = input.readInt();
			GameLogic.score = input.readInt();
			GameLogic.balls = input.readInt();
			Level.stage = input.readInt();
			Level.stageProgress = input.readInt();
			Level.stageBonus = input.readInt();
			GameLogic.bonus = input.readInt();
			GameLogic.multiplier = input.readInt();
			Level.stageProgress = input.readInt();
			Level.stageCleared = input.readBoolean();
			Level.dataLength = input.readInt();
			Level.objects = new byte[Level.dataLength];
			input.read(Level.objects, 0, Level.dataLength);
			Level.loadedEvents = new int[input.readInt()];
			for(int i = 0; i < Level.loadedEvents.length; ++i) {
				Level.loadedEvents[i] = input.readInt();
			}
			Level.loadedQueue = new int[input.readInt()];
			for(int i = 0; i < Level.loadedQueue.length; ++i) {
				Level.loadedQueue[i] = input.readInt();
			}
			Level.restore();
			return true;
		} catch(IOException ex) {
			return false;
		}
	}

	/**
	 * Writes ball, score and level state, then the first eventCount entries of events and the
	 * first queueCount entries of queue, each list preceded by its count, and stores the buffer as
	 * one record. Any exception is swallowed, so a failed save gives no sign.
	 */
	public static void saveGame() {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeInt(GameSettings.ballState);
			dataOutputStream.writeInt(GameSettings.ballX);
			dataOutputStream.writeInt(GameSettings.ballY);
			dataOutputStream.writeInt(GameSettings.ballSpeedX);
			dataOutputStream.writeInt(GameSettings.ballSpeedY);
			dataOutputStream.writeInt(GameSettings.ballTimer);
			dataOutputStream.writeInt(GameLogic.score);
			dataOutputStream.writeInt(GameLogic.balls);
			dataOutputStream.writeInt(Level.stage);
			dataOutputStream.writeInt(Level.stageProgress);
			dataOutputStream.writeInt(Level.stageBonus);
			dataOutputStream.writeInt(GameLogic.bonus);
			dataOutputStream.writeInt(GameLogic.multiplier);
			dataOutputStream.writeInt(Level.stageProgress);
			dataOutputStream.writeBoolean(Level.stageCleared);
			dataOutputStream.writeInt(Level.dataLength);
			dataOutputStream.write(Level.objects, 0, Level.dataLength);
			dataOutputStream.writeInt(Level.eventCount);
			for(int i = 0; i < Level.eventCount; ++i) {
				dataOutputStream.writeInt(Level.events[i]);
			}
			dataOutputStream.writeInt(Level.queueCount);
			for(int i = 0; i < Level.queueCount; ++i) {
				dataOutputStream.writeInt(Level.queue[i]);
			}
			byte[] data = byteArrayOutputStream.toByteArray();
			PMIDlet.writeRecord(saveFileName, data);
		} catch(Exception ex) {
		}
	}

	public final void showNotify() {
	}

	/**
	 * When the canvas is hidden, music stops, a game whose GameLogic.state is 1 goes to
	 * GameLogic.release, and textInput is reset.
	 */
	public final void hideNotify() {
		stopMusic();
		if(gameState == 2 && GameLogic.state == 1) {
			GameLogic.release();
		}
		textInput.reset();
	}

	/**
	 * Checks run in priority order: black before running, the progress screen while loading, then
	 * an open dialog over the plain backdrop, and only then the gameState screen. In play,
	 * drawStats draws only after the cheat unlock.
	 */
	public final void paint(Graphics g) {
		if(!running) {
			g.setColor(0x000000);
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
			return;
		}
		if(loading) {
			drawLoading(g);
			return;
		}
		if(overlay != null) {
			drawBackground(g);
			overlay.paint(g);
			return;
		}
		switch(gameState) {
		case 0:
			drawLicense(g);
			return;
		case 1:
			drawBackground(g);
			// Screen 6 draws the score table only while scoreEntries holds a result, and its own
			// menu otherwise.
			if(screenId == 6 && scoreEntries != null) {
				drawLevelMenu(g);
				return;
			}
			drawMenu(g);
			return;
		case 2:
			GameLogic.render(g);
			if(extraUnlocked) {
				drawStats(g);
			}
			break;
		case 3:
			if(splashImage != null) {
				g.drawImage(splashImage, ScreenSize.width / 2, ScreenSize.height / 2, Graphics.VCENTER | Graphics.HCENTER);
				font.drawString(g, texts[33], ScreenSize.width / 2, ScreenSize.height / 2, Graphics.VCENTER | Graphics.HCENTER);
				return;
			}
			break;
		}
	}

	/**
	 * Only intro steps 1 and 2 draw here; other steps leave the screen as it is.
	 */
	private static void drawLicense(Graphics g) {
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		switch(stage) {
		case 1:
			g.setColor(0x000000);
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
			g.drawImage(zedImage, zedX, zedY, Graphics.TOP | Graphics.LEFT);
			return;
		case 2:
			g.setColor(0x000000);
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
			g.drawImage(licenseBackground, licenseBackgroundX, licenseBackgroundY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
			return;
		}
	}

	/**
	 * Called on every menu tick, but moves scrollOffset only on screen 6, one pixel per tick in
	 * the held direction, clamped to 0 to maxScroll.
	 */
	private void updateScroll() {
		if(screenId != 6) {
			return;
		}
		if(scrollUpHeld) {
			scrollOffset--;
			if(scrollOffset < 0) {
				scrollOffset = 0;
			}
		}
		if(scrollDownHeld) {
			scrollOffset++;
			if(scrollOffset > maxScroll) {
				scrollOffset = maxScroll;
			}
		}
	}

	/**
	 * Fits whole rows between the title, the footer and two arrow heights. E.g. a height of 320
	 * with a 40 title, a 20 footer, 16-pixel arrows and 38-pixel row images gives 220 / 40 = 5
	 * rows; with 8 entries the table scrolls and maxScroll is 3 * 40 = 120 pixels.
	 */
	private void computeVisibleRows() {
		rowPixelHeight = highsRedImage.getHeight() + 2;
		int totalRows = scoreEntries.length;
		int availHeight = ScreenSize.height - displayImage.getHeight() - displayInferiorA.getHeight() - arrowsImage.getHeight() * 2 - 8;
		visibleRows = availHeight / rowPixelHeight;
		if(visibleRows < totalRows) {
			scrollable = true;
		} else {
			visibleRows = totalRows;
			scrollable = false;
		}
		maxScroll = (totalRows - visibleRows) * rowPixelHeight;
	}

	private void drawLevelMenu(Graphics g) {
		drawTitleBar(g, texts[screenId]);
		computeVisibleRows();
		// Centres the visible rows in the space between the title bar and the footer.
		int startY = displayImage.getHeight() + ((ScreenSize.height - displayImage.getHeight() - displayInferiorA.getHeight()) >> 1) - ((visibleRows * rowPixelHeight) >> 1);
		if(!scrollable) {
			drawHighScores(g, 0, startY, ScreenSize.width);
		} else {
			// Clipping to the visible rows hides entries that scrollOffset has moved out of the
			// window.
			g.setClip(0, startY, ScreenSize.width, visibleRows * rowPixelHeight);
			drawHighScores(g, 0, startY, ScreenSize.width);
			g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		}
		int arrowX = ScreenSize.width / 2 - arrowsImage.getWidth() / 2;
		int arrowY = startY - arrowsImage.getHeight() / 2 - 2;
		// This clip keeps only the upper half of arrowsImage, placed just above the list; the
		// second arrow draws the image half its height higher, so its lower half falls into the
		// clip below the list.
		g.setClip(arrowX, arrowY, arrowsImage.getWidth(), arrowsImage.getHeight() / 2);
		g.drawImage(arrowsImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
		arrowY = startY + visibleRows * rowPixelHeight + 2;
		arrowX = ScreenSize.width / 2 - arrowsImage.getWidth() / 2;
		g.setClip(arrowX, arrowY, arrowsImage.getWidth(), arrowsImage.getHeight() / 2);
		g.drawImage(arrowsImage, arrowX, arrowY - arrowsImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		drawFooter(g);
		drawButtonHints(g, buttonMask);
	}

	/**
	 * Each row tiles highsGreenImage if highlighted, else highsRedImage, across the width, then
	 * writes rank above code in a left column five font heights wide and name above score in the
	 * rest. Every y subtracts scrollOffset. A rank of -1 writes "..." centred in the row instead.
	 */
	private void drawHighScores(Graphics g, int x, int y, int width) {
		int i = scoreEntries.length;
		int columnWidth = font.height * 5;
		for(int k = 0; k < i; ++k) {
			if(scoreEntries[k].highlighted) {
				for(int j = 0; j < ScreenSize.width; j += highsGreenImage.getWidth()) {
					g.drawImage(highsGreenImage, j, y + k * rowPixelHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				for(int j = 0; j < ScreenSize.width; j += highsRedImage.getWidth()) {
					g.drawImage(highsRedImage, j, y + k * rowPixelHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);
				}
			}
			if(scoreEntries[k].rank == -1) {
				font.drawTextBox(g, "...", x, y + k * rowPixelHeight - scrollOffset, width, rowPixelHeight, Graphics.VCENTER | Graphics.HCENTER);
				continue;
			}
			font.drawTextBox(g, Integer.toString(scoreEntries[k].rank), x, y + k * rowPixelHeight + 5 - scrollOffset, columnWidth, 1000, Graphics.TOP | Graphics.HCENTER);
			font.drawTextBox(g, scoreEntries[k].code, x, y + k * rowPixelHeight + font.height + font.spacing + 5 - scrollOffset, columnWidth, 1000, Graphics.TOP | Graphics.HCENTER);
			font.drawTextBox(g, scoreEntries[k].name, x + columnWidth, y + k * rowPixelHeight + 5 - scrollOffset, width - columnWidth, 1000, Graphics.TOP | Graphics.HCENTER);
			font.drawTextBox(g, Long.toString(scoreEntries[k].score), x + columnWidth, y + k * rowPixelHeight + 5 + font.height + font.spacing - scrollOffset, width - columnWidth, 1000, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void drawTitleBar(Graphics g, String text) {
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		g.drawImage(displayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		lcdFont1.drawTextBox(g, text, 0, 0, ScreenSize.width, displayImage.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Draws rows firstVisibleIndex to lastVisibleIndex downward from menuTop, with the fireball
	 * drawn before the label of the selected row. Screen 3 labels come from languageNames and all
	 * others from texts by command id. An arrow goes above the rows when rows are hidden above,
	 * and below them when commands remain after lastVisibleIndex, each set off by a quarter of the
	 * arrow image height.
	 */
	private void drawMenu(Graphics g) {
		int step = arrowsImage.getHeight() / 4;
		if(screenId == 3) {
			drawTitleBar(g, PMIDlet.languageTitles[PMIDlet.language]);
		} else {
			drawTitleBar(g, texts[screenId]);
		}
		int row = menuTop;
		int paddingY = (rowHeight >> 1) - (font.height >> 1);
		for(int i = firstVisibleIndex; i <= lastVisibleIndex; ++i) {
			if(i == selectedIndex) {
				drawFireball(g, row + (rowHeight >> 1));
			}
			g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
			if(screenId == 3) {
				font.drawString(g, PMIDlet.languageNames[i], MENU_CENTER_X, row + paddingY, Graphics.TOP | Graphics.HCENTER);
			} else {
				font.drawString(g, texts[currentLayout[i]], MENU_CENTER_X, row + paddingY, Graphics.TOP | Graphics.HCENTER);
			}
			row += rowHeight;
		}
		int arrowX;
		int yPos;
		if(firstVisibleIndex > 0) {
			arrowX = ScreenSize.width / 2 - arrowsImage.getWidth() / 2;
			yPos = menuTop - arrowsImage.getHeight() / 2 - step;
			g.setClip(arrowX, yPos, arrowsImage.getWidth(), arrowsImage.getHeight() / 2);
			g.drawImage(arrowsImage, arrowX, yPos, Graphics.TOP | Graphics.LEFT);
		}
		if(lastVisibleIndex + 1 < currentLayout.length) {
			yPos = row + step;
			arrowX = ScreenSize.width / 2 - arrowsImage.getWidth() / 2;
			g.setClip(arrowX, yPos, arrowsImage.getWidth(), arrowsImage.getHeight() / 2);
			g.drawImage(arrowsImage, arrowX, yPos - arrowsImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		drawFooter(g);
		drawButtonHints(g, buttonMask);
	}

	/**
	 * Tiles displayInferiorA along the bottom and puts one displayInferiorB at the first tile
	 * start that falls between mid-screen and mid-screen plus one A width. E.g. width 240, A 16
	 * and B 64: A at 0 to 112, B at 128, then A at 192, 208 and 224.
	 */
	private static void drawFooter(Graphics g) {
		int xPos = 0;
		while(xPos < ScreenSize.width) {
			if(xPos >= ScreenSize.width / 2 && xPos <= ScreenSize.width / 2 + displayInferiorA.getWidth()) {
				g.drawImage(displayInferiorB, xPos, ScreenSize.height - displayInferiorA.getHeight(), Graphics.TOP | Graphics.LEFT);
				xPos += displayInferiorB.getWidth() - displayInferiorA.getWidth();
			} else {
				g.drawImage(displayInferiorA, xPos, ScreenSize.height - displayInferiorA.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			xPos += displayInferiorA.getWidth();
		}
	}

	/**
	 * Fills the backdrop colour, centres backgroundImage under the title bar, draws characters
	 * frame 0, then the title and footer; used behind menus and dialogs.
	 */
	private static void drawBackground(Graphics g) {
		g.setColor(0x2D0331);
		g.fillRect(0, 0, ScreenSize.width, ScreenSize.height / 2);
		g.fillRect(0, ScreenSize.height / 2, ScreenSize.width, ScreenSize.height / 2);
		int yPos = displayImage.getHeight();
		int xPos = ScreenSize.width / 2 - backgroundImage.getWidth() / 2;
		g.drawImage(backgroundImage, xPos, yPos, Graphics.TOP | Graphics.LEFT);
		characters.drawFrame(g, 0, charactersX, charactersY, (byte) 0);
		drawTitleBar(g, texts[screenId]);
		drawFooter(g);
	}

	/**
	 * When the head's y differs from the last call, the head restarts fully off-screen at the
	 * left. Each later paint moves it 30 pixels right until the offset is 31 or less: on 240
	 * pixels the offset goes 240, 210, and so on to 60, then 30, where it stops.
	 */
	private void drawFireball(Graphics g, int yPos) {
		if(fireballY != yPos - fireball.getFrameHeight(0) / 2) {
			needsRedraw = true;
			fireballOffset = ScreenSize.width;
		}
		fireballY = yPos - fireball.getFrameHeight(0) / 2;
		fireball.draw(g, 0, frameClock, ScreenSize.width - fireball.getFrameWidth(0) - fireballOffset, fireballY, (byte) 0, true);
		// Trail segments to the left of the head
		int xPos = ScreenSize.width - fireball.getFrameWidth(0) - fireballOffset;
		// Trail copies of frame 1 repeat leftward from the head, spaced by the width of frame 8,
		// until they pass x 0.
		while(xPos > 0) {
			fireball.draw(g, 1, frameClock, xPos, fireballY, (byte) 0, true);
			xPos -= fireball.getFrameWidth(8);
		}
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		if(needsRedraw) {
			if(fireballOffset > 31) {
				fireballOffset -= 30;
			} else {
				needsRedraw = false;
			}
		}
	}

	/**
	 * yPos centres the lcdFont2 line in the footer strip; the three right-hand labels share one
	 * spot, so a mask with more than one of bits 2, 4 and 8 draws them over each other.
	 */
	public static void drawButtonHints(Graphics g, int buttonMask) {
		int yPos = ScreenSize.height - displayInferiorA.getHeight() / 2 - lcdFont2.height / 2 + 1;
		if((buttonMask & 1) == 1) {
			lcdFont2.drawTextBox(g, texts[34], 2, yPos, lineWidth, 12, Graphics.TOP | Graphics.LEFT);
		}
		if((buttonMask & 2) == 2) {
			lcdFont2.drawTextBox(g, texts[35], 2, yPos, lineWidth, 12, Graphics.TOP | Graphics.RIGHT);
		}
		if((buttonMask & 4) == 4) {
			lcdFont2.drawTextBox(g, texts[36], 2, yPos, lineWidth, 12, Graphics.TOP | Graphics.RIGHT);
		}
		if((buttonMask & 8) == 8) {
			lcdFont2.drawTextBox(g, texts[37], 2, yPos, lineWidth, 12, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * The outline spans from x 2 across barWidth, and the fill starts at x 4 and covers progress /
	 * progressMax of barFillWidth. E.g. 1 of 1 on a 240-wide screen fills 232 pixels; multiplying
	 * first keeps small fractions from becoming zero.
	 */
	private static void drawProgressBar(Graphics g, int offsetY) {
		g.setColor(0x002EF5);
		g.drawRect(2, barY + offsetY, barWidth, 6);
		g.setColor(0xCCCFD9);
		g.fillRect(4, barFillY + offsetY, progress * barFillWidth / progressMax, 2);
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
	}

	/**
	 * In the intro phase only a black screen carries the bar; otherwise the menu backdrop shows
	 * texts[42] as its title and characters frames 1 to pulseCount drawn in turn.
	 */
	private void drawLoading(Graphics g) {
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		if(gameState == 0) {
			g.setColor(0x000000);
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
		} else {
			g.setColor(0x2D0331);
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
			int yPos = displayImage.getHeight();
			int xPos = ScreenSize.width / 2 - backgroundImage.getWidth() / 2;
			g.drawImage(backgroundImage, xPos, yPos, Graphics.TOP | Graphics.LEFT);
			drawTitleBar(g, texts[42]);
			for(int i = 1; i <= pulseCount; ++i) {
				characters.drawFrame(g, i, charactersX, charactersY, (byte) 0);
			}
		}
		drawProgressBar(g, 0);
	}

	/**
	 * One 40 ms logic step: the clocks advance, at most one pending key event is handled, then the
	 * phase runs. Menus keep the music going and tick GameLogic timers, play stops the menu track
	 * and updates the game, and the splash hands over to the menus 5 s after its first tick.
	 */
	private void updateTick() {
		playTime += 40L;
		frameClock += 40L;
		handlePendingKey();
		switch(gameState) {
		case 0:
			updateStage();
			return;
		case 1:
			playMenuMusic(menuTrack);
			GameLogic.tickTimers();
			updateScroll();
			return;
		case 2:
			MusicPlayer.stop(menuTrack);
			GameLogic.tickTimers();
			GameLogic.update();
			return;
		case 3:
			if(splashStart == 0L) {
				splashStart = System.currentTimeMillis();
			}
			if(System.currentTimeMillis() - splashStart > 5000L) {
				splashImage = null;
				gameState = 1;
			}
			return;
		}
	}

	/**
	 * The -1 makes updateStage record the start of the new step on its next call.
	 */
	private static void advanceStage() {
		stageStartTime = -1L;
		stage++;
	}

	/**
	 * Step 0 loads the first image and moves on at once. Step 1 shows it until frameClock is more
	 * than 3000 ms past the step start, which takes 76 ticks, and then loads the second pair. Step
	 * 2 shows that pair for the same time. Step 3 frees them, loads everything, sets screen 4 and
	 * starts the splash, so screen 4 appears after it. stageStartTime starts at 0, so step 0
	 * records no start.
	 */
	private void updateStage() {
		if(stageStartTime == -1L) {
			stageStartTime = frameClock;
		}
		switch(stage) {
		case 0:
			loadZedImage();
			advanceStage();
			return;
		case 1:
			if(frameClock - stageStartTime > 3000L) {
				loadLicenseImages();
				advanceStage();
			}
			return;
		case 2:
			if(frameClock - stageStartTime > 3000L) {
				advanceStage();
			}
			return;
		case 3:
			releaseLicenseImages();
			loadSplash();
			loadGameAssets();
			textInput.reset();
			loadResources(PMIDlet.language);
			setScreen((byte) 4, (byte) 1);
			gameState = 3;
			return;
		}
	}

	/**
	 * Bit 4 of mask pushes the current screen before switching, and any other mask empties the
	 * stack; the mask also becomes buttonMask. The cursor returns to the first row and layoutMenu
	 * recomputes the visible range and menuTop. Switching to screen 0 while splashStart is still 0
	 * starts the splash.
	 */
	public final void setScreen(byte screen, byte mask) {
		if((mask & 4) == 4) {
			pushScreen();
		} else {
			clearStack();
		}
		selectedIndex = 0;
		firstVisibleIndex = 0;
		screenId = screen;
		currentLayout = menuLayouts[screen];
		buttonMask = mask;
		layoutMenu();
		if(screen == 0 && splashStart == 0L) {
			gameState = 3;
		}
	}

	/**
	 * Unpacks the saved cursor, e.g. 0x25 restores first visible row 2 and selected row 5, before
	 * layoutMenu recentres the rows.
	 */
	private void popScreen() {
		firstVisibleIndex = stackCursors[stackDepth] >> 4;
		selectedIndex = stackCursors[stackDepth] & 15;
		screenId = stackScreens[stackDepth];
		currentLayout = menuLayouts[stackScreens[stackDepth]];
		buttonMask = stackFlags[stackDepth];
		layoutMenu();
		stackDepth--;
	}

	/**
	 * Centres the visible rows between the title and the footer, e.g. five 40-pixel rows on a 320
	 * screen with a 40 title and a 20 footer give 40 + 130 - 100 = 70.
	 */
	private void layoutMenu() {
		computeVisibleRange();
		int rowsHeight = (lastVisibleIndex - firstVisibleIndex + 1) * rowHeight;
		menuTop = displayImage.getHeight() + ((ScreenSize.height - displayImage.getHeight() - displayInferiorA.getHeight()) >> 1) - (rowsHeight >> 1);
	}

	private void clearStack() {
		stackDepth = -1;
	}

	/**
	 * The byte cast keeps the cursor only while selectedIndex is below 16 and firstVisibleIndex
	 * below 8; at 8 the byte turns negative and unpacks as -8.
	 */
	private void pushScreen() {
		stackDepth++;
		stackScreens[stackDepth] = screenId;
		stackFlags[stackDepth] = buttonMask;
		stackCursors[stackDepth] = (byte)(firstVisibleIndex << 4);
		stackCursors[stackDepth] = (byte)(stackCursors[stackDepth] | selectedIndex & 15);
	}

	/**
	 * Window of up to five rows: first + 4, or the last command when fewer remain. With 7
	 * commands, first 0 gives rows 0 to 4 and first 3 gives 3 to 6.
	 */
	private void computeVisibleRange() {
		lastVisibleIndex = firstVisibleIndex + 4 < currentLayout.length ? firstVisibleIndex + 4 : currentLayout.length - 1;
	}

	/**
	 * Restarts the menu track only once 40 s have passed since the last start, which lets a
	 * non-looping track finish. stopMusic sets musicStartTime to 1500 so that the next call starts at
	 * once.
	 */
	private static void playMenuMusic(int track) {
		int threshold = 40000;
		// musicTrack holds the track last started, so asking for a different one stops the current
		// music first.
		if(track != musicTrack) {
			stopMusic();
		}
		if(PMIDlet.musicEnabled && System.currentTimeMillis() - musicStartTime > threshold) {
			MusicPlayer.stop(MusicPlayer.current);
			MusicPlayer.getInstance().play(track, false);
			musicStartTime = System.currentTimeMillis();
			musicTrack = track;
		}
	}

	private static void stopMusic() {
		MusicPlayer.stop(MusicPlayer.current);
		musicStartTime = 1500L;
	}

	/**
	 * Key events are only queued in textInput here; updateTick acts on them later through
	 * handlePendingKey.
	 */
	public final void keyPressed(int keyCode) {
		textInput.keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		textInput.keyReleased(keyCode);
	}

	/**
	 * eventType 0 is handled as a press, which is also fed to the cheat check, and 1 as a release.
	 * Storing -100 afterwards marks the event as used so the next tick does not repeat it; other
	 * values leave it as it is.
	 */
	private void handlePendingKey() {
		if(textInput == null) {
			return;
		}
		char pendingKey = textInput.getKey();
		switch(textInput.eventType) {
		case 0:
			checkCheatCode(pendingKey);
			dispatchKey(pendingKey);
			break;
		case 1:
			dispatchKeyRelease(pendingKey);
			break;
		default:
			return;
		}
		textInput.eventType = -100;
	}

	public final void dispatchKeyRelease(char keyCode) {
		switch(gameState) {
		case 1:
			handleMenuKeyRelease(keyCode);
			break;
		case 2:
			handleGameKeyRelease(keyCode);
			break;
		}
	}

	/**
	 * Clears the hold flags set by the up and down presses in handleMenuSelect, which stops
	 * updateScroll.
	 */
	private void handleMenuKeyRelease(char keyCode) {
		switch(keyCode) {
		case 5:
		case 50:
			scrollUpHeld = false;
			return;
		case 6:
		case 56:
			scrollDownHeld = false;
		}
	}

	/**
	 * A release ends the matching launch, left or right hold that handleKeyAction set.
	 */
	private static void handleGameKeyRelease(char keyCode) {
		switch(keyCode) {
		case 0:
		case 2:
		case 53:
			GameSettings.launchPressed = false;
			break;
		case 3:
		case 52:
			Level.leftPressed = false;
			return;
		case 4:
		case 54:
			Level.rightPressed = false;
			return;
		}
	}

	private void dispatchKey(char keyCode) {
		switch(gameState) {
		case 1:
			handleMenuSelect(keyCode);
			break;
		case 2:
			handleKeyAction(keyCode);
			break;
		case 3:
			// Any key during the splash sets splashStart so far in the past that updateTick's 5000
			// ms check passes on the next tick.
			splashStart = 5000L;
			break;
		}
	}

	/**
	 * Each action accepts a small textInput code and the char code of a keypad digit, e.g. 6 and
	 * 56, which is '8'.
	 */
	private void handleMenuSelect(char keyCode) {
		switch(keyCode) {
		case 1:
		case 9:
			switch(gameState) {
			case 1:
				if(screenId == 6 && scoreEntries != null) {
					scoreEntries = null;
				}
				if(stackDepth >= 0) {
					popScreen();
				}
			}
			return;
		case 6:
		case 56:
			// With 7 commands and rows 0 to 4 shown, reaching row 4 shifts the window to 1 to 5,
			// reaching 5 shifts it to 2 to 6, and at 6 no commands remain, so it stays.
			selectedIndex = selectedIndex + 1 < currentLayout.length ? selectedIndex + 1 : currentLayout.length - 1;
			if(selectedIndex == lastVisibleIndex && currentLayout.length > lastVisibleIndex + 1) {
				firstVisibleIndex = firstVisibleIndex + 1 < currentLayout.length - 4 ? firstVisibleIndex + 1 : currentLayout.length - 4;
				computeVisibleRange();
			}
			scrollDownHeld = true;
			return;
		case 5:
		case 50:
			selectedIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : 0;
			// Reaching the first visible row slides the window up one, e.g. first 2 with selection
			// 3 to 2 gives first 1, so a row above stays visible until row 0.
			if(selectedIndex == firstVisibleIndex) {
				firstVisibleIndex = firstVisibleIndex - 1 >= 0 ? firstVisibleIndex - 1 : 0;
				computeVisibleRange();
			}
			scrollUpHeld = true;
			return;
		case 0:
		case 2:
		case 53:
			// The table is always opened with mask 4, so a screen is on the stack for this pop.
			if(screenId == 6 && scoreEntries != null) {
				scoreEntries = null;
				popScreen();
				return;
			}
			handleCommand(currentLayout[selectedIndex]);
			return;
		case 3:
		case 52:
		case 4:
		case 54:
			return;
		}
	}

	/**
	 * Branches that return finish on their own; the rest end in setScreen(nextState, nextFlag),
	 * where flag 5 pushes the current screen and shows both footer labels, and flag 1 empties the
	 * stack. On screen 3 the command is ignored and selectedIndex is the language to load.
	 */
	private void handleCommand(int command) {
		byte nextState;
		byte nextFlag;
		if(screenId == 3) {
			loadResources(selectedIndex);
			if(stackDepth >= 0) {
				popScreen();
				return;
			}
			nextState = 4;
			nextFlag = 1;
		} else {
			if(command == 31) {
				// Frees memory before loadGameAssets, which only does work while font is null.
				collectGarbage();
				loadGameAssets();
				gameState = 1;
				stackDepth = -1;
				setScreen((byte) 0, (byte) 1);
				playMenuMusic(menuTrack);
				return;
			}
			if(command == 40) {
				// A result of 1 saves the game and clears the level length and score before
				// returning to screen 0; any other result returns to screen 7, whose layout holds
				// this command.
				int dialogResult = DialogBox.show(1, 0, texts[32].toCharArray(), texts[13].toCharArray(), font, this, 3);
				if(dialogResult == 1) {
					saveGame();
					Level.dataLength = 0;
					GameLogic.score = 0;
					nextState = 0;
					nextFlag = 1;
				} else {
					nextState = 7;
					nextFlag = 1;
				}
			} else if(command == 15) {
				gameState = 2;
				GameLogic.needsInit = true;
				stopMusic();
				return;
			} else if(command == 7) {
				// With a saved game the player moves to screen 1 with this screen pushed; without
				// one a new game starts at once on an empty level.
				if(loadSavedGame()) {
					textInput.reset();
					nextState = 1;
					nextFlag = 5;
				} else {
					stopMusic();
					Level.dataLength = 0;
					GameLogic.needsInit = true;
					gameState = 2;
					return;
				}
			} else if(command == 14) {
				// A result of 1 deletes the saved record, starts a new game with maxBalls balls
				// and sends the syncAll records.
				int dialogResult = DialogBox.show(1, 0, texts[16].toCharArray(), "TITLE".toCharArray(), font, this, 3);
				if(dialogResult == 1) {
					PMIDlet.deleteRecord(saveFileName);
					Level.dataLength = 0;
					GameLogic.score = 0;
					GameLogic.balls = GameLogic.maxBalls;
					GameLogic.needsInit = true;
					gameState = 2;
					syncAll();
					stopMusic();
					return;
				}
				return;
			} else if(command == 8) {
				nextState = 2;
				nextFlag = 5;
			} else if(command == 9) {
				nextState = 6;
				nextFlag = 5;
			} else if(command == 18) {
				nextState = 3;
				nextFlag = 5;
			} else if(command == 11) {
				nextState = 5;
				nextFlag = 5;
			} else if(command == 17) {
				nextState = 4;
				// From inside a game the stack is cleared instead of pushed.
				nextFlag = (byte)(gameState == 2 ? 1 : 5);
			} else if(command == 19) {
				PMIDlet.musicEnabled = true;
				if(gameState != 2) {
					playMenuMusic(menuTrack);
				}
				// Set in every case, so the next playMenuMusic call waits 40 s from now before
				// starting the track again.
				musicStartTime = System.currentTimeMillis();
				if(gameState == 2) {
					return;
				}
				if(stackDepth >= 0) {
					popScreen();
					return;
				}
				nextState = 0;
				nextFlag = 1;
			} else if(command == 20) {
				PMIDlet.musicEnabled = false;
				stopMusic();
				if(gameState == 2) {
					return;
				}
				if(stackDepth >= 0) {
					popScreen();
					return;
				}
				nextState = 0;
				nextFlag = 1;
			} else if(command == 10) {
				DialogBox.show(1, 0, texts[69].toCharArray(), texts[12].toCharArray(), font, this, 4);
				nextState = 0;
				nextFlag = 1;
			} else if(command == 24) {
				DialogBox.show(0, 0, texts[26].toCharArray(), texts[24].toCharArray(), font, this, 4);
				return;
			} else if(command == 25) {
				DialogBox.show(0, 0, texts[27].toCharArray(), texts[24].toCharArray(), font, this, 4);
				return;
			} else if(command == 12) {
				// Joins texts[28], a new line with "V." and PMIDlet.version, and texts[29].
				DialogBox.show(0, 0, new StringBuffer().append(texts[28]).append("\nV.").append(PMIDlet.version).append(texts[29]).toString().toCharArray(), texts[12].toCharArray(), font, this, 4);
				return;
			} else if(command == 38) {
				gameState = 2;
				return;
			} else if(command == 13) {
				int dialogResult = DialogBox.show(1, 0, texts[32].toCharArray(), texts[13].toCharArray(), font, this, 3);
				if(dialogResult == 1) {
					sendPlayTime();
					PMIDlet.instance.exit();
					return;
				}
				nextState = 0;
				nextFlag = 1;
			} else if(command == 22) {
				// Both score commands need a player name first and differ only in the level byte
				// sent, 1 for 22 and 3 for 23. Success pushes this screen and shows the table on
				// screen 6.
				if(ensureOnline()) {
					if(syncScores((byte) 1)) {
						nextState = 6;
						nextFlag = 4;
					} else {
						return;
					}
				} else {
					return;
				}
			} else if(command == 23) {
				if(ensureOnline()) {
					if(syncScores((byte) 3)) {
						nextState = 6;
						nextFlag = 4;
					} else {
						return;
					}
				} else {
					return;
				}
			} else {
				return;
			}
		}
		setScreen(nextState, nextFlag);
	}

	/**
	 * In play, the launch key also moves GameLogic.state from 0 to 1, and left and right are
	 * ignored while GameLogic.inactive is set. Keys 49, 51 and 55 act only once cheatUnlocked is
	 * set: they set the ball timer, add a ball, or turn on drawStats.
	 */
	private void handleKeyAction(char keyCode) {
		switch(keyCode) {
		case 0:
		case 2:
		case 53:
			if(GameLogic.state == 0) {
				GameLogic.state = 1;
			}
			GameSettings.launchPressed = true;
			return;
		case 1:
			GameLogic.release();
			return;
		case 3:
		case 52:
			if(!GameLogic.inactive) {
				Level.leftPressed = true;
				return;
			}
			break;
		case 4:
		case 54:
			if(!GameLogic.inactive) {
				Level.rightPressed = true;
				return;
			}
			break;
		case 5:
		case 50:
			return;
		case 6:
		case 56:
			return;
		case 48:
			GameLogic.checkTilt();
			break;
		case 49:
			if(cheatUnlocked) {
				GameSettings.ballTimer = -600000;
				return;
			}
			break;
		case 51:
			if(cheatUnlocked) {
				GameLogic.balls++;
				return;
			}
			break;
		case 55:
			if(cheatUnlocked) {
				extraUnlocked = true;
				return;
			}
			break;
		case 57:
			return;
		}
	}

	/**
	 * The board that the score is uploaded and ranked on.
	 * Reads a signed byte from slot 2766 of the save data and adds six per bonusIndex step.
	 * Level.objects must be at least 2767 bytes long.
	 */
	private static int getBoard() {
		return Level.objects[2766] + bonusIndex * 6;
	}

	/**
	 * Advances on each matching key and unlocks after all eight. A non-matching key leaves
	 * cheatIndex where it is rather than starting over. Keys arrive as chars, so '2' matches code
	 * 50.
	 */
	private void checkCheatCode(char keyCode) {
		if(cheatUnlocked) {
			return;
		}
		if(keyCode == cheatCode[cheatIndex]) {
			cheatIndex++;
			if(cheatIndex == cheatCode.length) {
				cheatUnlocked = true;
				cheatIndex = 0;
			}
		}
	}

	/**
	 * One system-font line with score and ball count, drawn 40 pixels above the bottom.
	 */
	private static void drawStats(Graphics g) {
		String statsText = new StringBuffer().append(GameLogic.score).append("  ").append(GameLogic.balls).toString();
		int yPos = ScreenSize.height - 40;
		int xPos = 10;
		g.drawString(statsText, xPos, yPos, 0);
	}

	/**
	 * Loops while running is true. Each pass adds the capped frame delta to accumulator, runs one
	 * updateTick per 40 ms held, and repaints only if a tick ran; e.g. a 100 ms delta with nothing
	 * held runs two ticks and keeps 20. The 5 ms sleep pauses between passes.
	 */
	public final void runLoop() {
		textInput.reset();
		lastFrameTime = System.currentTimeMillis();
		accumulator = 0;
		running = true;
		while (running) {
			needsPaint = false;
			accumulator = (int) (accumulator + getFrameDelta());
			// Fixed 40 ms logic steps
			while (accumulator >= 40 && running) {
				needsPaint = true;
				updateTick();
				accumulator -= 40;
			}
			if (needsPaint) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		textInput.reset();
	}

	/**
	 * Returns the milliseconds since the previous call and moves lastFrameTime on; totalElapsed
	 * gets the uncapped value. A gap over 2 s during play calls GameLogic.release, and the cap at
	 * 160 ms means one pass runs at most four ticks even with 39 ms left over.
	 */
	public static long getFrameDelta() {
		long now = System.currentTimeMillis();
		long delta = now - lastFrameTime;
		lastFrameTime = now;
		totalElapsed += delta;
		if(delta > 2000L && gameState == 2) {
			GameLogic.release();
		}
		if(delta >= 160L) {
			delta = 160L;
		}
		return delta;
	}

	/**
	 * Request body in this order: level byte, NetworkRequest header, byte 5, encoded gameId and
	 * version, byte 1, then score and getBoard as ints.
	 */
	private static void writeScoreUpload(byte level, DataOutputStream out) throws IOException {
		out.writeByte(level);
		NetworkRequest.writeHeader(out);
		out.writeByte(5);
		out.write(PMIDlet.encode(PMIDlet.gameId));
		out.write(PMIDlet.encode(PMIDlet.version));
		out.writeByte(1);
		out.writeInt(GameLogic.score);
		out.writeInt(getBoard());
	}

	/**
	 * Reply layout: a count byte, where a negative count throws; if the count is non-zero, the
	 * player's rank as an int, then per row a string name, three code bytes, a long score and an
	 * int level. Rows get ranks 1 to count by position, and a count of 0 leaves an empty table
	 * with nothing highlighted.
	 */
	private boolean readLeaderboard(DataInputStream input) throws IOException {
		int playerRank = 0;
		byte count = input.readByte();
		if(count < 0) {
			throw new IOException();
		}
		if(count == 0) {
			scoreEntries = new ScoreEntry[0];
		} else {
			playerRank = input.readInt();
			scoreEntries = new ScoreEntry[count];
			for(int i = 0; i < scoreEntries.length; ++i) {
				scoreEntries[i] = new ScoreEntry();
				scoreEntries[i].rank = i + 1;
				scoreEntries[i].name = PMIDlet.readString(input);
				byte[] codeBytes = new byte[3];
				input.read(codeBytes);
				scoreEntries[i].code = new String(codeBytes);
				scoreEntries[i].score = input.readLong();
				scoreEntries[i].level = input.readInt();
			}
		}
		// E.g. count 5 and rank 12: the fifth row takes rank 12 and the highlight and is copied
		// into a new sixth slot, and slot five turns into "...", so the table reads 1 to 4, "...",
		// 12.
		if(playerRank > count) {
			// Player is outside the returned list: add a "..." row before the player's own row
			ScoreEntry[] updated = new ScoreEntry[count + 1];
			scoreEntries[count - 1].rank = playerRank;
			scoreEntries[count - 1].highlighted = true;
			for(int i = 0; i < scoreEntries.length; ++i) {
				updated[i] = scoreEntries[i];
			}
			scoreEntries = updated;
			updated[updated.length - 1] = new ScoreEntry();
			updated[updated.length - 1].name = updated[updated.length - 2].name;
			updated[updated.length - 1].score = updated[updated.length - 2].score;
			updated[updated.length - 1].highlighted = updated[updated.length - 2].highlighted;
			updated[updated.length - 1].level = updated[updated.length - 2].level;
			updated[updated.length - 1].code = updated[updated.length - 2].code;
			updated[updated.length - 1].rank = updated[updated.length - 2].rank;
			updated[updated.length - 2].rank = -1;
		} else if(count != 0) {
			// The player is inside the list, so their rank picks the row to highlight. A rank of
			// zero or below cannot index the array and is reported as a failed read. An empty list
			// has no row to highlight and is shown as it is.
			if(playerRank < 1) {
				throw new IOException();
			}
			// A rank larger than the number of rows read would fall outside the array. Only
			// playerRank <= count reaches this line, so the index stays in range.
			scoreEntries[playerRank - 1].highlighted = true;
		}
		return true;
	}

	/**
	 * Two-choice dialog; callers here compare its result with 2.
	 */
	private int showDialog(String message) {
		return DialogBox.show(1, 0, message.toCharArray(), "TITLE".toCharArray(), font, this, 3);
	}

	private void showProgress(String message, Thread worker) throws Exception {
		DialogBox.showProgress(message.toCharArray(), font, worker, this);
	}

	private void showMessage(String message) {
		DialogBox.show(0, 0, message.toCharArray(), "TITLE".toCharArray(), font, this, 3);
	}

	private static String promptText(String prompt, int minLen, int maxLen) {
		return DialogBox.prompt(prompt, font, PMIDlet.canvas);
	}

	/**
	 * Closes the input, then the connection, each in its own try so a failure on the first does
	 * not skip the second; a null request or part is skipped.
	 */
	private static void closeConnection(NetworkRequest request) {
		if(request != null && request.input != null) {
			try {
				request.input.close();
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		if(request != null && request.connection != null) {
			try {
				request.connection.close();
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		System.gc();
	}

	/**
	 * Returns true at once if a player name is stored. Otherwise it asks first, and a result of 2
	 * gives up. Each attempt runs a type 3 request on its own thread and reads status after
	 * showProgress returns. Status 0 moves on to asking for a name, and any other status goes to
	 * handleNetworkError. An exception shows error "-1".
	 */
	private boolean ensureOnline() {
		if(!PMIDlet.playerName.equals("")) {
			return true;
		}
		if(showDialog(highscoreLines[2]) == 2) {
			return false;
		}
		NetworkRequest networkRequest = null;
		try {
			boolean retrying = false;
			while(!retrying) {
				networkRequest = new NetworkRequest(3, new ByteArrayOutputStream());
				Thread thread = new Thread(networkRequest);
				thread.start();
				showProgress(highscoreLines[8], thread);
				if(networkRequest.status == 0) {
					closeConnection(networkRequest);
					return requestPlayerName();
				}
				retrying = handleNetworkError(networkRequest);
				closeConnection(networkRequest);
				// Status 4 in handleNetworkError stores a name, which ends the flow here with
				// success; otherwise another attempt follows unless handleNetworkError returned
				// true.
				if(PMIDlet.playerName.equals("")) {
					continue;
				}
				PMIDlet.saveSettings();
				return true;
			}
		} catch(Exception ex) {
			showMessage(new StringBuffer().append("-1: ").append(highscoreLines[7]).toString());
			closeConnection(networkRequest);
			return false;
		}
		closeConnection(networkRequest);
		return false;
	}

	/**
	 * An empty answer gives up; any other name goes to confirmPlayerName.
	 */
	private boolean requestPlayerName() {
		PMIDlet.pendingName = promptText(highscoreLines[5], 3, 8);
		if(!PMIDlet.pendingName.equals("")) {
			return confirmPlayerName();
		}
		return false;
	}

	/**
	 * Sends pendingName in a type 2 request and adopts and saves it as playerName on status 0.
	 * Other statuses go to handleNetworkError, and attempts repeat until it returns true. An
	 * exception shows error "-2".
	 */
	private boolean confirmPlayerName() {
		NetworkRequest networkRequest = null;
		try {
			boolean retrying = false;
			while(!retrying) {
				networkRequest = new NetworkRequest(2, new ByteArrayOutputStream());
				Thread thread = new Thread(networkRequest);
				// The body is written before the thread starts running the request.
				networkRequest.output.write(PMIDlet.pendingName.getBytes());
				thread.start();
				showProgress(highscoreLines[6], thread);
				if(networkRequest.status == 0) {
					PMIDlet.playerName = PMIDlet.pendingName;
					PMIDlet.saveSettings();
					closeConnection(networkRequest);
					return true;
				}
				retrying = handleNetworkError(networkRequest);
				closeConnection(networkRequest);
			}
		} catch(Exception ex) {
			showMessage(new StringBuffer().append("-2: ").append(highscoreLines[7]).toString());
			closeConnection(networkRequest);
			return false;
		}
		closeConnection(networkRequest);
		return false;
	}

	/**
	 * Builds the score upload into a type 0 request and, on status 0, parses the reply into
	 * scoreEntries through readLeaderboard. Other statuses go to handleNetworkError and repeat
	 * until it returns true; an exception, including a bad reply, shows error "-3" and returns
	 * false.
	 */
	private boolean syncScores(byte level) {
		NetworkRequest networkRequest = null;
		try {
			DataOutputStream out = null;
			boolean retrying = false;
			while(!retrying) {
				networkRequest = new NetworkRequest(0, new ByteArrayOutputStream());
				Thread thread = new Thread(networkRequest);
				out = new DataOutputStream(networkRequest.output);
				writeScoreUpload(level, out);
				thread.start();
				showProgress(highscoreLines[6], thread);
				out.close();
				if(networkRequest.status == 0) {
					boolean result = readLeaderboard(new DataInputStream(networkRequest.input));
					closeConnection(networkRequest);
					return result;
				}
				retrying = handleNetworkError(networkRequest);
				closeConnection(networkRequest);
			}
		} catch(Exception ex) {
			showMessage(new StringBuffer().append("-3: ").append(highscoreLines[7]).toString());
			closeConnection(networkRequest);
			return false;
		}
		closeConnection(networkRequest);
		return false;
	}

	/**
	 * A true result ends the caller's loop, and false starts another attempt. Statuses 1, 2, 4 and
	 * 5 always end it after a message, with 2 asking for a name again, 4 storing the server's name
	 * and 5 clearing pendingName. Status 3 offers the name read from the reply and retries unless
	 * the dialog gives 2. Status 6 shows a one-byte code from the reply, and other statuses show a
	 * generic error; both retry unless the dialog gives 2.
	 */
	private boolean handleNetworkError(NetworkRequest networkRequest) throws Exception {
		switch(networkRequest.status) {
		case 1:
			showMessage(highscoreLines[9]);
			return true;
		case 2:
			showMessage(highscoreLines[10]);
			requestPlayerName();
			return true;
		case 3:
			PMIDlet.pendingName = PMIDlet.readString(networkRequest.input).toUpperCase();
			if(showDialog(new StringBuffer().append(highscoreLines[11]).append(" ").append(PMIDlet.pendingName).toString()) == 2) {
				requestPlayerName();
				return true;
			}
			break;
		case 4:
			PMIDlet.playerName = PMIDlet.readString(networkRequest.input).toUpperCase();
			PMIDlet.saveSettings();
			showMessage(new StringBuffer().append(highscoreLines[13]).append(" ").append(PMIDlet.playerName).toString());
			return true;
		case 5:
			showMessage(highscoreLines[12]);
			PMIDlet.pendingName = "";
			return true;
		case 6:
			if(showDialog(new StringBuffer().append(String.valueOf((byte) networkRequest.input.read())).append(": ").append(highscoreLines[7]).append(". ").append(highscoreLines[14]).toString()) == 2) {
				return true;
			}
			break;
		default:
			if(showDialog(new StringBuffer().append(highscoreLines[7]).append(". ").append(highscoreLines[14]).toString()) == 2) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Sends three records: score with its board, stats, and play time.
	 */
	public static void syncAll() {
		sendScore();
		sendStats();
		sendPlayTime();
	}

	/**
	 * Does nothing when online play is off. Otherwise both answers go to screen 0 with an empty
	 * stack, and answer 1 then tries the name check and the score fetch. Because screen 0 is set
	 * first, the table opened with mask 4 returns to it.
	 */
	public final void startMenuFlow() {
		if(!PMIDlet.onlineEnabled) {
			return;
		}
		int choice = DialogBox.show(1, 0, highscoreLines[0].toCharArray(), "TITLE".toCharArray(), font, this, 3);
		if(choice == 1) {
			setScreen((byte) 0, (byte) 1);
			if(ensureOnline() && syncScores((byte) 1)) {
				setScreen((byte) 6, (byte) 4);
				gameState = 1;
			}
		} else {
			setScreen((byte) 0, (byte) 1);
		}
	}

	private static void sendScore() {
		NetworkRequest.record(0L, getBoard(), 0, 0);
	}

	private static void sendStats() {
		NetworkRequest.record(0L, 0, 1, 0);
	}

	/**
	 * Zeroing after the record means each stretch of play time is sent once.
	 */
	private static void sendPlayTime() {
		NetworkRequest.record(playTime, 0, 0, 0);
		playTime = 0L;
	}

	/**
	 * One leaderboard row: rank -1 makes drawHighScores write "...", and highlighted selects the
	 * green row image.
	 */
	public static class ScoreEntry {
		public int rank;
		public String code;
		public String name;
		public long score;
		public int level;
		public boolean highlighted;
	}
}
