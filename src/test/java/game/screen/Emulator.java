/*
 * Drives the MIDlet from JUnit tests. start boots it in MicroEmulator's headless runner with the
 * properties of the jad file, and the other helpers act on the static PMIDlet.canvas and
 * GameCanvas fields, polling them every 10 ms until a deadline. Keys go straight to the canvas's
 * key handlers.
 */
package game.screen;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

import z.playw.pinball.PMIDlet;

/**
 * Starts the MIDlet as MicroEmulator starts it, headless, and presses its keys.
 */
public final class Emulator {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	public interface Condition {
		boolean holds();
	}

	/**
	 * The application properties the MIDlet is given.
	 */
	public static String jad = "target/pinball.jad";

	public static GameCanvas start() {
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "z.playw.pinball.PMIDlet"});
		await(() -> PMIDlet.canvas != null && GameCanvas.running, 5000);
		return PMIDlet.canvas;
	}

	/**
	 * Boots and answers the music question: the main menu.
	 */
	public static GameCanvas startToMenu() {
		GameCanvas canvas = start();
		await(() -> GameCanvas.gameState == 3, 15000);
		press(FIRE);
		await(() -> GameCanvas.gameState == 1 && GameCanvas.screenId == 4, 3000);
		press(FIRE);
		await(() -> GameCanvas.screenId == 0, 3000);
		return canvas;
	}

	public static void await(Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while(!condition.holds()) {
			// The condition is tested before the deadline, so one that turns true right at the
			// timeout still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	public static void press(int keyCode) {
		PMIDlet.canvas.keyPressed(keyCode);
		// The pauses give the loop thread time between press and release and after them, so each
		// call reads as one separate press.
		sleep(90);
		PMIDlet.canvas.keyReleased(keyCode);
		sleep(90);
	}

	/**
	 * Moves the selection of the main menu to the row of that command and selects it.
	 */
	public static void choose(int command) {
		while(PMIDlet.canvas.selectedIndex > 0) {
			Emulator.press(Emulator.UP);
		}
		// At most eight DOWN presses from the top row are tried before the test fails.
		for(int i = 0; PMIDlet.canvas.currentLayout[PMIDlet.canvas.selectedIndex] != command; i++) {
			assertTrue("no command " + command + " on screen " + GameCanvas.screenId, i < 8);
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
	}

	public static DialogBox awaitDialog() {
		Emulator.await(() -> PMIDlet.canvas.overlay != null, 2000);
		return PMIDlet.canvas.overlay;
	}

	public static void answer(int keyCode) {
		Emulator.press(keyCode);
		Emulator.await(() -> PMIDlet.canvas.overlay == null, 2000);
	}

	public static void holdLoop(int accumulator) {
		// The value is written three times 20 ms apart in case the loop changes it meanwhile;
		// tests pass Integer.MIN_VALUE / 2 to hold the loop and 0 to let it run.
		for(int i = 0; i < 3; i++) {
			GameCanvas.accumulator = accumulator;
			Emulator.sleep(20);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch(InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}
}
