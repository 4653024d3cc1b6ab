/*
 * Plays the table in a booted MIDlet. The first tests go through the running loop with key
 * presses; most later ones hold the loop and call Level.step, Level.tick, GameLogic.update or the
 * motion update themselves on a ball placed by hand. The tests share one game and run in name
 * order, and z ends that game by draining the last ball.
 */
package game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.pinball.PMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Emulator.startToMenu();
	}

	@After
	public void letTheLoopRun() {
		Emulator.holdLoop(0);
	}

	/**
	 * Holds the game loop so that the test runs the table's updates itself.
	 */
	static void hold() {
		Emulator.holdLoop(Integer.MIN_VALUE / 2);
	}

	static int record(int kind, int nth) {
		// Walks Level.objects from offset 16 as records, each starting with its length as a short
		// and its kind at offset 2; a length not above zero ends the walk. nth counts from 0, so
		// record(FLIPPER, 1) is the second flipper.
		for(int offset = 16; Level.readShort(Level.objects, offset) > 0; offset += Level.readShort(Level.objects, offset)) {
			if(Level.objects[offset + 2] == kind && nth-- == 0) {
				return offset;
			}
		}
		throw new AssertionError("no record of kind " + kind);
	}

	static void placeBall(int x, int y, int speedX, int speedY) {
		GameSettings.ballState = 1;
		// The + binds before <<, so table coordinates are offset by 1000 and then put in 16.16
		// fixed point: x 80 gives 1080 << 16, which is 70778880. Speeds use the same scale without
		// the offset.
		GameSettings.ballX = 1000 + x << 16;
		GameSettings.ballY = 1000 + y << 16;
		GameSettings.ballSpeedX = speedX << 16;
		GameSettings.ballSpeedY = speedY << 16;
	}

	@Test
	public void a_newGameLoadsAndScrollsTheTableThenPlays() {
		Emulator.choose(7);
		Emulator.await(() -> GameCanvas.gameState == 2 && !GameLogic.needsInit, 3000);
		// A new game loads one sprite and a 3400-byte table and scrolls the view while state is 0,
		// then plays with four balls and ballState 0 until FIRE.
		assertEquals(1, GameLogic.sprites.size());
		assertEquals(3400, Level.dataLength);
		assertEquals(0, GameLogic.state);
		Emulator.await(() -> GameLogic.scrollOffset > 20 << 16, 3000);
		Emulator.await(() -> GameLogic.state == 1, 8000);
		assertEquals(0, GameSettings.ballState);
		assertEquals(4, GameLogic.balls);
	}

	@Test
	public void b_fireLaunchesTheBallAndTheViewFollowsIt() {
		int laneY = GameSettings.ballY;
		Emulator.press(Emulator.FIRE);
		Emulator.await(() -> GameSettings.ballState == 1 && GameSettings.ballY < laneY - (100 << 16), 2000);
		assertEquals(GameSettings.ballY, GameSettings.tiltPos);
	}

	@Test
	public void c_flippersRiseWhileHeld() {
		int left = record(Level.FLIPPER, 0);
		canvas.keyPressed(Emulator.LEFT);
		// Byte 14 of a flipper record goes to 4 while its key is held and back to 0 afterwards.
		// LEFT drives the first flipper and '6' the second, and holding both moves each.
		Emulator.await(() -> Level.objects[left + 14] == 4, 1000);
		canvas.keyReleased(Emulator.LEFT);
		Emulator.await(() -> Level.objects[left + 14] == 0, 1000);
		int right = record(Level.FLIPPER, 1);
		canvas.keyPressed('6');
		Emulator.await(() -> Level.objects[right + 14] == 4, 1000);
		assertEquals(0, Level.objects[left + 14]);
		canvas.keyReleased('6');
		Emulator.await(() -> Level.objects[right + 14] == 0, 1000);
		canvas.keyPressed(Emulator.LEFT);
		canvas.keyPressed(Emulator.RIGHT);
		Emulator.await(() -> Level.objects[left + 14] == 4 && Level.objects[right + 14] == 4, 1000);
		canvas.keyReleased(Emulator.LEFT);
		canvas.keyReleased(Emulator.RIGHT);
		Emulator.await(() -> Level.objects[left + 14] == 0 && Level.objects[right + 14] == 0, 1000);
	}

	@Test
	public void d_aBumperScoresAndShowsItsDisplayOnTheHud() {
		hold();
		int bumper = record(Level.BUMPER, 0);
		GameLogic.score = 0;
		GameLogic.bonus = 0;
		GameLogic.multiplier = 2;
		// With multiplier 2 and the ball at x 73 moving left into the first bumper, one step gives
		// score 200 and bonus 100 and turns the ball right; the next tick sets the bumper's byte 4
		// to 1 and selects the display kept as a short at its offset 14.
		Level.objects[bumper + 4] = 0;
		placeBall(60 + 13, 80, -3, 0);
		Level.step();
		assertEquals(200, GameLogic.score);
		assertEquals(100, GameLogic.bonus);
		assertTrue(GameSettings.ballSpeedX > 0);
		Level.tick();
		assertEquals(1, Level.objects[bumper + 4]);
		int display = Level.readShort(Level.objects, bumper + 14);
		assertEquals(display, GameLogic.selected);
		Image screen = Image.createImage(ScreenSize.width, ScreenSize.height);
		canvas.paint(screen.getGraphics());
	}

	@Test
	public void e_aWallTurnsTheBall() {
		hold();
		// Moving left at 5 near x 10, the ball turns right while its vertical speed stays 1 within
		// 1 << 12, a sixteenth of a unit.
		placeBall(10, 150, -5, 1);
		Level.step();
		assertTrue(GameSettings.ballSpeedX > 0);
		assertEquals(1 << 16, GameSettings.ballSpeedY, 1 << 12);
	}

	@Test
	public void f_aRisingFlipperKicksTheBallAndARestingOneOnlyTurnsIt() {
		hold();
		int left = record(Level.FLIPPER, 0);
		// A resting flipper sends the ball at y 262 up slower than 3 units; a rising one with its
		// key held sends the ball at y 254 up faster than 5.
		Level.objects[left + 14] = 0;
		Level.leftPressed = false;
		placeBall(66, 262, 0, 2);
		Level.step();
		assertTrue(GameSettings.ballSpeedY < 0 && GameSettings.ballSpeedY > -3 << 16);
		Level.objects[left + 14] = 1;
		Level.leftPressed = true;
		placeBall(66, 254, 0, 2);
		Level.step();
		Level.leftPressed = false;
		assertTrue(GameSettings.ballSpeedY < -5 << 16);
	}

	@Test
	public void g_aDrainedBallCostsABallUnlessTheSaveIsOn() {
		hold();
		int balls = GameLogic.balls;
		GameLogic.bonus = 300;
		GameLogic.score = 1000;
		GameLogic.selected = -1;
		placeBall(80, 299, 0, 3);
		// A negative ballTimer lets the drained ball go without costing one. At 0 a ball is lost,
		// the bonus of 300 joins the score (1000 + 300 = 1300), and the display named by the short
		// at offset 2 is selected.
		GameSettings.ballTimer = -200;
		GameLogic.motion.update();
		assertEquals(balls, GameLogic.balls);
		assertEquals(0, GameSettings.ballState);
		placeBall(80, 299, 0, 3);
		GameSettings.ballTimer = 0;
		GameLogic.motion.update();
		assertEquals(balls - 1, GameLogic.balls);
		assertEquals(1300, GameLogic.score);
		assertEquals(0, GameSettings.ballState);
		assertEquals(Level.readShort(Level.objects, 2), GameLogic.selected);
	}

	@Test
	public void h_aDisplayStaysForItsTime() {
		hold();
		Level.tick();
		while(GameLogic.selected != -1) {
			Level.tick();
		}
		int display = Level.readShort(Level.objects, 0);
		Level.show(display);
		// A display lasts the number of ticks in the short at its offset 14: with 5 there, the 4
		// ticks after show keep it selected, and the fifth sets selected to -1.
		for(int i = 1; i < Level.readShort(Level.objects, display + 14); i++) {
			Level.tick();
		}
		assertEquals(display, GameLogic.selected);
		Level.tick();
		assertEquals(-1, GameLogic.selected);
	}

	@Test
	public void i_theRoundIsWonWhenTheTargetsAreLitTwice() {
		hold();
		int bonusIndex = GameCanvas.bonusIndex;
		Level.stage = 1;
		Level.stageProgress = 3;
		GameLogic.selected = -1;
		// With stage 1 and progress 3, a tick sets byte 3365; the next update clears it, returns
		// stage to 0 and moves bonusIndex on by one.
		Level.tick();
		assertEquals(1, Level.objects[3365]);
		GameLogic.selected = -1;
		GameLogic.state = 1;
		GameLogic.update();
		assertEquals(0, Level.objects[3365]);
		assertEquals(0, Level.stage);
		assertEquals(bonusIndex + 1, GameCanvas.bonusIndex);
	}

	@Test
	public void j_pauseMenuResumesTheSameBall() {
		Emulator.await(() -> GameLogic.state == 1, 3000);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.await(() -> GameCanvas.gameState == 1 && GameCanvas.screenId == 7, 1000);
		int ballY = GameSettings.ballY;
		Emulator.sleep(200);
		assertEquals(ballY, GameSettings.ballY);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(5, GameCanvas.screenId);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Emulator.await(() -> GameCanvas.gameState == 2, 1000);
		assertEquals(1, GameLogic.state);
	}

	@Test
	public void k_theCheatCodeUnlocksBallsStatsAndTheSave() {
		for(char key : "24328464".toCharArray()) {
			Emulator.press(key);
		}
		int balls = GameLogic.balls;
		Emulator.press('3');
		assertEquals(balls + 1, GameLogic.balls);
		Emulator.press('7');
		assertTrue(canvas.extraUnlocked);
		Emulator.press('1');
		assertTrue(GameSettings.ballTimer < -500000);
	}

	@Test
	public void l_threeNudgesWithinSevenSecondsTilt() {
		long now = System.currentTimeMillis();
		// Presses older than seven seconds drop out: the first '0' stores its time in slot 0 and
		// clears slot 1. The third press within the window tilts, after which LEFT no longer sets
		// leftPressed.
		GameSettings.tapTimes[0] = now - 8000;
		GameSettings.tapTimes[1] = now - 8000;
		Emulator.press('0');
		assertTrue(GameSettings.tapTimes[0] >= now && GameSettings.tapTimes[1] == 0);
		assertFalse(GameLogic.inactive);
		Emulator.press('0');
		assertFalse(GameLogic.inactive);
		Emulator.press('0');
		assertTrue(GameLogic.inactive);
		canvas.keyPressed(Emulator.LEFT);
		Emulator.sleep(200);
		assertFalse(Level.leftPressed);
		canvas.keyReleased(Emulator.LEFT);
	}

	@Test
	public void m_soundsAreQueuedAndFlushedTogether() {
		hold();
		Level.playSound(30004);
		Level.playSound(30006);
		assertTrue(Level.soundOn);
		Level.flush();
		assertFalse(Level.soundOn);
	}

	@Test
	public void z_losingTheLastBallEndsTheGame() {
		hold();
		// Losing the last ball returns to menu screen 0 with the table unloaded, a save record
		// present and the game-over question; declining it leaves the score at 0.
		GameLogic.balls = 1;
		GameSettings.ballTimer = 0;
		placeBall(80, 299, 0, 3);
		Emulator.holdLoop(0);
		Emulator.await(() -> GameCanvas.gameState == 1, 5000);
		assertEquals(0, GameCanvas.screenId);
		assertEquals(0, Level.dataLength);
		assertNotNull(PMIDlet.openRecord(GameCanvas.saveFileName));
		assertEquals(GameCanvas.highscoreLines[0], Emulator.awaitDialog().message);
		Emulator.answer(Emulator.SOFT_RIGHT);
		assertEquals(0, GameCanvas.screenId);
		assertEquals(0, GameLogic.score);
	}
}
