package game.screen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pinball.PMIDlet;

/**
 * The table engine. The table is the block of pdata.dat, kept whole in objects with its live
 * state and saved whole with the game. Table units: 174 across and 290 down, placed at 1000 in
 * the coordinates of GameLogic.scaleX and scaleY; the ball's coordinates are those, in 16.16.
 *
 * Header: +0 the record offset of the stage display, +2 of the ball lost display (shorts). From
 * 16 on, records, up to one whose length is 0: +0 length (short), +2 kind, +3 lit, +4 counter.
 * Shorts from +6, in table units: kind 1 wall x1 y1 x2 y2; kind 2 bumper and kind 3 target x y
 * radius points display; kind 4 flipper pivot x y, length, direction (1 points right), then
 * the angle step at +14 (a byte, 0 down to 4 up); kind 5 drain y; kind 6 launch x y speed.
 * Displays: kind 26 text (+6 first text, +16 the text offset), kind 28 sprite (+6 sprite, +7
 * animation, +10 time left), any other kind two lines (+6, +7: a text, -1 the score, -2
 * maxScore) and, when +8 is 1, the counter of the record at +9. Kinds other than 28 count
 * their time left at +12 from the duration at +14, in ticks.
 * objects[2766] is the board, objects[3365] is set when the round is won.
 */
public final class Level {
	public static final int WALL = 1;
	public static final int BUMPER = 2;
	public static final int TARGET = 3;
	public static final int FLIPPER = 4;
	public static final int DRAIN = 5;
	public static final int LAUNCH = 6;
	public static final int TEXT_DISPLAY = 26;
	public static final int SPRITE_DISPLAY = 28;
	public static final int BALL_RADIUS = 4;
	/**
	 * Loaded when the class loads, so the board byte is there before any game.
	 */
	public static byte[] objects = loadTable();
	public static int dataLength = 0;
	public static int[] scrollOffsets = new int[8];
	public static boolean zoomHeld = false;
	public static boolean soundOn = false;
	public static boolean started = false;
	public static long lastTick = 0L;
	public static long timer = 0L;
	public static boolean leftPressed = false;
	public static boolean rightPressed = false;
	/**
	 * The offsets of the records, built from objects.
	 */
	public static int[] tileMap;
	/**
	 * The background with the walls drawn on it, built from objects.
	 */
	public static Image tileCache;
	public static int stage = 0;
	public static int stageProgress = 0;
	public static int stageBonus = 1000;
	public static boolean stageCleared = false;
	/**
	 * The records the ball hit since the last tick.
	 */
	public static int[] events = new int[32];
	public static int eventCount = 0;
	/**
	 * The displays waiting for the HUD; -1 after the last.
	 */
	public static int[] queue = new int[32];
	public static int queueCount = 0;
	public static int[] loadedEvents;
	public static int[] loadedQueue;
	private static boolean paused = false;
	private static int[] sounds = new int[8];
	private static int soundCount = 0;

	/**
	 * The table block of pdata.dat, so that the board byte is there before any game is loaded.
	 */
	private static byte[] loadTable() {
		// pdata.dat is a count byte, then that many blocks each led by a length byte, then the
		// table's length (int) and its bytes.
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadData("pdata.dat")));
			int count = input.read();
			for(int i = 0; i < count; i++) {
				input.skip(input.read());
			}
			byte[] table = new byte[input.readInt()];
			input.readFully(table);
			return table;
		} catch(Exception ex) {
			// Any failure gives an all-zero table of 3366 bytes. It reaches index 3365 and has no
			// records, since its first length is 0.
			return new byte[3366];
		}
	}

	public static int readShort(byte[] data, int offset) {
		// Sign-extended, -32768 to 32767. This lets display kinds -1 and -2 and flipper direction
		// -1 read right.
		return (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
	}

	private static void writeShort(int offset, int value) {
		objects[offset] = (byte) (value >> 8);
		objects[offset + 1] = (byte) value;
	}

	/**
	 * The offsets of the records, built when the table was loaded.
	 */
	private static int[] records() {
		// Cached. Whatever replaces objects must set tileMap to null, as restore does.
		if(tileMap == null) {
			int count = 0;
			// Walks records by their lengths and stops at a length of 0 or below. It counts first,
			// then fills.
			for(int offset = 16; readShort(objects, offset) > 0; offset += readShort(objects, offset)) {
				count++;
			}
			tileMap = new int[count];
			count = 0;
			for(int offset = 16; readShort(objects, offset) > 0; offset += readShort(objects, offset)) {
				tileMap[count++] = offset;
			}
		}
		return tileMap;
	}

	private static int find(int kind) {
		int[] records = records();
		for(int i = 0; i < records.length; i++) {
			if(objects[records[i] + 2] == kind) {
				return records[i];
			}
		}
		// -1 when the table has no record of that kind.
		return -1;
	}

	/**
	 * A fresh table: targets, counters and displays cleared, the ball waiting in the launch lane.
	 */
	public static void reset() {
		int[] records = records();
		for(int i = 0; i < records.length; i++) {
			objects[records[i] + 3] = 0;
			objects[records[i] + 4] = 0;
		}
		objects[3365] = 0;
		stage = 0;
		stageProgress = 0;
		stageBonus = 1000;
		stageCleared = false;
		eventCount = 0;
		queueCount = 0;
		queue[0] = -1;
		GameLogic.selected = -1;
		GameLogic.bonus = 0;
		GameLogic.multiplier = 1;
		GameSettings.ballState = 0;
		placeInLane();
	}

	static void placeInLane() {
		// The shift binds last: (1000 + lane x) << 16.
		GameSettings.ballX = 1000 + launch(6) << 16;
		GameSettings.ballY = 1000 + launch(8) << 16;
		GameSettings.ballSpeedX = 0;
		GameSettings.ballSpeedY = 0;
		GameSettings.tiltPos = GameSettings.ballY;
	}

	/**
	 * A field of the launch record: 6 the x of the ball's place in the lane, 8 its y, 10 the speed.
	 */
	static int launch(int field) {
		return readShort(objects, find(LAUNCH) + field);
	}

	static int drainY() {
		return 1000 + readShort(objects, find(DRAIN) + 6) << 16;
	}

	/**
	 * While paused the table's clock and events stand still; the next launch ends it.
	 */
	public static void setPaused(boolean pause) {
		paused = pause;
	}

	/**
	 * Puts the events and the queue that loadSavedGame read back to work. A game over saves no
	 * table (dataLength 0): the table of pdata.dat stands until a game loads its own.
	 */
	public static void restore() {
		if(dataLength == 0) {
			objects = loadTable();
		}
		eventCount = loadedEvents.length;
		System.arraycopy(loadedEvents, 0, events, 0, eventCount);
		queueCount = loadedQueue.length;
		System.arraycopy(loadedQueue, 0, queue, 0, queueCount);
		// The queue always ends in -1.
		queue[queueCount] = -1;
		// Records and the background cache are rebuilt from the new objects.
		tileMap = null;
		tileCache = null;
		GameLogic.selected = -1;
	}

	/**
	 * Queues a display; with none shown it is shown at once.
	 */
	static void show(int display) {
		// An offset of 0 or below means no display. The display already shown is not queued again.
		if(display <= 0 || display == GameLogic.selected) {
			return;
		}
		for(int i = 0; i < queueCount; i++) {
			if(queue[i] == display) {
				return;
			}
		}
		if(GameLogic.selected == -1) {
			select(display);
		} else if(queueCount < queue.length - 1) {
			queue[queueCount++] = display;
			queue[queueCount] = -1;
		}
	}

	private static void select(int display) {
		GameLogic.lastSelected = GameLogic.selected;
		GameLogic.selected = display;
		GameLogic.textTopScroll = 0;
		GameLogic.textBottomScroll = 0;
		if(objects[display + 2] == SPRITE_DISPLAY) {
			Sprite sprite = (Sprite) GameLogic.sprites.elementAt(objects[display + 6]);
			// A sprite display runs 10 ticks per frame of its animation.
			writeShort(display + 10, sprite.frames[objects[display + 7]] * 10);
		} else {
			writeShort(display + 12, readShort(objects, display + 14));
		}
	}

	/**
	 * One tick of the table: its clock, the events of the last step, and which display the HUD
	 * shows (GameLogic.selected). A sprite display holds play (state 2) while it runs.
	 */
	public static void tick() {
		// lastTick is kept even while paused.
		lastTick = System.currentTimeMillis();
		if(paused) {
			return;
		}
		// Each tick counts as 40 ms.
		timer += 40L;
		for(int i = 0; i < eventCount; i++) {
			hit(events[i]);
		}
		eventCount = 0;
		// A stage is cleared once every target has been lit. Its bonus then grows: stage 1 pays
		// 2000.
		if(stageProgress >= count(TARGET)) {
			stageCleared = true;
			GameLogic.score += stageBonus;
			GameLogic.multiplier = GameLogic.multiplier < 5 ? GameLogic.multiplier + 1 : 5;
			stage++;
			stageBonus = 1000 * (stage + 1);
			stageProgress = 0;
			int[] records = records();
			for(int i = 0; i < records.length; i++) {
				if(objects[records[i] + 2] == TARGET) {
					objects[records[i] + 3] = 0;
				}
			}
			// stage reaches 2 when the second stage is cleared, and that wins the round.
			if(stage >= 2) {
				objects[3365] = 1;
			}
			show(readShort(objects, 0));
			playSound(30006);
		}
		int display = GameLogic.selected;
		if(display != -1) {
			// Time left is at +10 for sprite displays and at +12 for the others.
			int slot = objects[display + 2] == SPRITE_DISPLAY ? 10 : 12;
			writeShort(display + slot, readShort(objects, display + slot) - 1);
			if(readShort(objects, display + slot) <= 0) {
				GameLogic.lastSelected = display;
				GameLogic.selected = -1;
				if(queueCount > 0) {
					select(queue[0]);
					// Copies the -1 end down with the entries.
					System.arraycopy(queue, 1, queue, 0, queueCount);
					queueCount--;
				}
			}
		}
		if(GameLogic.state == 1 && GameLogic.selected != -1 && objects[GameLogic.selected + 2] == SPRITE_DISPLAY) {
			GameLogic.state = 2;
		}
		// Sounds queued during this tick play together here.
		flush();
	}

	private static int count(int kind) {
		int[] records = records();
		int count = 0;
		for(int i = 0; i < records.length; i++) {
			if(objects[records[i] + 2] == kind) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A record the ball hit: its counter, a target lit, its display queued.
	 */
	private static void hit(int record) {
		// The counter is a byte: past 127 it wraps to -128.
		objects[record + 4]++;
		if(objects[record + 2] == TARGET && objects[record + 3] == 0) {
			objects[record + 3] = 1;
			stageProgress++;
		}
		// For bumpers and targets +14 is the display. A text display gets stageProgress as its
		// text offset.
		int display = readShort(objects, record + 14);
		if(display > 0 && objects[display + 2] == TEXT_DISPLAY) {
			objects[display + 16] = (byte) stageProgress;
		}
		show(display);
	}

	/**
	 * The ball against the table for the coming update: the flippers move from leftPressed and
	 * rightPressed (not while tilted), and the ball's path is tried in four parts against the
	 * walls, flippers, bumpers and targets; a hit turns the ball and scores.
	 */
	public static void step() {
		int[] records = records();
		for(int i = 0; i < records.length; i++) {
			int record = records[i];
			if(objects[record + 2] == FLIPPER) {
				// A flipper pointing right (direction above 0) follows the left key.
				// GameLogic.inactive keeps both flippers down.
				boolean up = !GameLogic.inactive && (readShort(objects, record + 12) > 0 ? leftPressed : rightPressed);
				int angle = objects[record + 14];
				// +3 is 1 only on the update a flipper moves up, and only then does it push the
				// ball.
				objects[record + 3] = 0;
				if(up && angle < 4) {
					objects[record + 14] = (byte) (angle + 1);
					objects[record + 3] = 1;
				} else if(!up && angle > 0) {
					objects[record + 14] = (byte) (angle - 1);
				}
			}
		}
		if(GameSettings.ballState != 1) {
			return;
		}
		// Tests the path at a quarter, a half, three quarters and all of this update's move, in
		// table units. The first hit ends the step, so the ball gets at most one hit per update.
		for(int part = 1; part <= 4; part++) {
			double x = (GameSettings.ballX + (double) GameSettings.ballSpeedX * part / 4) / 65536 - 1000;
			double y = (GameSettings.ballY + (double) GameSettings.ballSpeedY * part / 4) / 65536 - 1000;
			for(int i = 0; i < records.length; i++) {
				if(collide(records[i], x, y)) {
					return;
				}
			}
		}
	}

	private static boolean collide(int record, double x, double y) {
		int kind = objects[record + 2];
		double ax = readShort(objects, record + 6);
		double ay = readShort(objects, record + 8);
		double bx = ax;
		double by = ay;
		double reach = BALL_RADIUS;
		if(kind == WALL) {
			bx = readShort(objects, record + 10);
			by = readShort(objects, record + 12);
		} else if(kind == FLIPPER) {
			double length = readShort(objects, record + 10);
			// angle runs 0 to 1. The tip sits 0.866*length across and 0.5*length below the pivot
			// at 0, or above it at 1. With length 20 that is 17.3 across and +10 to -10 down.
			double angle = objects[record + 14] / 4.0;
			bx = ax + readShort(objects, record + 12) * length * 0.866;
			by = ay + length * 0.5 * (1 - 2 * angle);
		} else if(kind == BUMPER || kind == TARGET) {
			reach += readShort(objects, record + 10);
		} else {
			return false;
		}
		double dx = bx - ax;
		double dy = by - ay;
		// along is the nearest point of the segment, as a fraction clamped to 0..1. A bumper or
		// target is a point, so along is 0 and distance is to its centre.
		double along = dx == 0 && dy == 0 ? 0 : ((x - ax) * dx + (y - ay) * dy) / (dx * dx + dy * dy);
		along = along < 0 ? 0 : along > 1 ? 1 : along;
		double nx = x - (ax + along * dx);
		double ny = y - (ay + along * dy);
		double distance = Math.sqrt(nx * nx + ny * ny);
		// At distance 0 there is no normal to divide by, so nothing is hit.
		if(distance >= reach || distance == 0) {
			return false;
		}
		nx /= distance;
		ny /= distance;
		double vx = GameSettings.ballSpeedX / 65536.0;
		double vy = GameSettings.ballSpeedY / 65536.0;
		double toward = vx * nx + vy * ny;
		double push = 0;
		if(kind == BUMPER) {
			push = 4;
		} else if(kind == FLIPPER && objects[record + 3] == 1) {
			// The push grows from the pivot, up to 10 at the tip.
			push = 10 * along;
		}
		// A ball moving away with no push to give is left alone.
		if(toward >= 0 && push == 0) {
			return false;
		}
		if(toward < 0) {
			// Bounces with 0.6 of the speed into the surface. Moving in at 5 gives 3 out.
			vx -= 1.6 * toward * nx;
			vy -= 1.6 * toward * ny;
		}
		vx += push * nx;
		vy += push * ny;
		GameSettings.ballSpeedX = (int) (vx * 65536);
		GameSettings.ballSpeedY = (int) (vy * 65536);
		// Places the ball at reach from the contact point, less the speed that GameSettings.update
		// adds next.
		GameSettings.ballX = (int) ((1000 + ax + along * dx + nx * reach) * 65536) - GameSettings.ballSpeedX;
		GameSettings.ballY = (int) ((1000 + ay + along * dy + ny * reach) * 65536) - GameSettings.ballSpeedY;
		if(kind == BUMPER || kind == TARGET) {
			int points = readShort(objects, record + 12);
			GameLogic.score += points * GameLogic.multiplier;
			// The bonus is capped at GameLogic.bonusLimit.
			GameLogic.bonus = GameLogic.bonus + points < GameLogic.bonusLimit ? GameLogic.bonus + points : GameLogic.bonusLimit;
			if(eventCount < events.length) {
				events[eventCount++] = record;
			}
			// 30004 for a bumper, 30006 for a target.
			playSound(30000 + kind * 2);
		}
		return true;
	}

	/**
	 * The table's walls on the cached background, the bumpers, targets and flippers over it.
	 */
	public static void render(Graphics g) {
		int[] records = records();
		if(tileCache == null) {
			tileCache = Image.createImage(GameLogic.background.getWidth(), GameLogic.background.getHeight());
			Graphics cache = tileCache.getGraphics();
			cache.drawImage(GameLogic.background, 0, 0, Graphics.TOP | Graphics.LEFT);
			cache.setColor(0xC0C8FF);
			for(int i = 0; i < records.length; i++) {
				if(objects[records[i] + 2] == WALL) {
					for(int width = 0; width < 2; width++) {
						cache.drawLine(pixelX(records[i] + 6) + width, pixelY(records[i] + 8), pixelX(records[i] + 10) + width, pixelY(records[i] + 12));
					}
				}
			}
		}
		// The table's origin, 1000 in the scaled coordinates.
		int left = GameLogic.scaleX(1000 << 16);
		int top = GameLogic.scaleY(1000 << 16);
		g.drawImage(tileCache, left, top, Graphics.TOP | Graphics.LEFT);
		for(int i = 0; i < records.length; i++) {
			int record = records[i];
			int kind = objects[record + 2];
			if(kind == BUMPER || kind == TARGET) {
				// Table units to pixels: a radius of 10 is drawn as 13.
				int radius = readShort(objects, record + 10) * 240 / 174;
				// Bumpers also light when their scroll offset, picked by i % 8, passes 400.
				boolean lit = objects[record + 3] != 0 || kind == BUMPER && scrollOffsets[i % scrollOffsets.length] > 400;
				g.setColor(kind == BUMPER ? 0xE04020 : lit ? 0xFFE040 : 0x806010);
				g.fillArc(left + pixelX(record + 6) - radius, top + pixelY(record + 8) - radius, radius * 2, radius * 2, 0, 360);
			} else if(kind == FLIPPER) {
				int length = readShort(objects, record + 10);
				int tipX = (readShort(objects, record + 6) + readShort(objects, record + 12) * length * 866 / 1000) * 240 / 174;
				// Works in quarters so that length * (2 - angle) / 4 keeps its precision. The tip
				// is length/2 below the pivot at angle 0 and length/2 above it at 4.
				int tipY = (readShort(objects, record + 8) * 4 + length * (4 - 2 * objects[record + 14]) / 2) * 407 / 295 / 4;
				g.setColor(0xF0F0F0);
				for(int width = -2; width <= 2; width++) {
					g.drawLine(left + pixelX(record + 6), top + pixelY(record + 8) + width, left + tipX, top + tipY + width);
				}
			}
		}
	}

	private static int pixelX(int offset) {
		// 174 table units across map to 240 pixels.
		return readShort(objects, offset) * 240 / 174;
	}

	private static int pixelY(int offset) {
		// 295 table units down map to 407 pixels.
		return readShort(objects, offset) * 407 / 295;
	}

	/**
	 * Queues a sound for the next flush.
	 */
	public static void playSound(int id) {
		// The first sound after a flush starts a new list. The list holds at most 8 sounds.
		if(!soundOn) {
			soundCount = 0;
		}
		if(soundCount < sounds.length) {
			sounds[soundCount++] = id;
		}
		soundOn = true;
	}

	/**
	 * Plays the queued sounds together, when music is on.
	 */
	public static void flush() {
		if(soundOn && PMIDlet.musicEnabled) {
			for(int i = 0; i < soundCount; i++) {
				// The pitch rises 3 semitones per id step: 30004 plays 60, 30008 plays 72.
				MusicPlayer.tone(48 + (sounds[i] - 30000) * 3);
			}
		}
		soundOn = false;
		soundCount = 0;
	}
}
