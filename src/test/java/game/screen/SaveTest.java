/*
 * Tests the saved game on one shared table. start launches a ball; a writes a save from the pause
 * menu after setting score, table and queue values by hand; b loads it back and c plays on from
 * it; d checks that a new game over a save asks first and then deletes it. The tests run in name
 * order so that each works on the state the last one left.
 */
package game.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.pinball.PMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	static GameCanvas canvas;
	/**
	 * Level.objects as it was when saved, compared whole in b.
	 */
	static byte[] savedTable;

	@BeforeClass
	public static void start() {
		canvas = Emulator.startToMenu();
		Emulator.choose(7);
		Emulator.await(() -> GameLogic.state == 0 && GameCanvas.gameState == 2 && !GameCanvas.loading, 5000);
		Emulator.press(Emulator.FIRE);
		Emulator.await(() -> GameLogic.state == 1 && GameSettings.ballState == 1, 2000);
	}

	static void pauseAndSave() {
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.await(() -> GameCanvas.screenId == 7, 1000);
		Emulator.choose(40);
		Emulator.awaitDialog();
	}

	@Test
	public void a_saveAndQuitAsksAndNoStaysInThePauseMenu() {
		pauseAndSave();
		// Answering no keeps pause screen 7 and writes no record.
		Emulator.answer(Emulator.SOFT_RIGHT);
		assertEquals(7, GameCanvas.screenId);
		assertNull(PMIDlet.openRecord(GameCanvas.saveFileName));
		Emulator.choose(40);
		Emulator.awaitDialog();
		// The loop is held while the fields are set, so it cannot change them before the save.
		Emulator.holdLoop(Integer.MIN_VALUE / 2);
		GameLogic.score = 4321;
		GameLogic.balls = 2;
		GameLogic.bonus = 700;
		GameLogic.multiplier = 3;
		Level.stage = 1;
		Level.stageProgress = 2;
		Level.stageCleared = true;
		Level.events[0] = 123;
		Level.eventCount = 1;
		Level.queue[0] = 240;
		// queue[1] lies past queueCount and is still checked after loading.
		Level.queue[1] = -1;
		Level.queueCount = 1;
		Level.objects[3000] = 77;
		savedTable = (byte[]) Level.objects.clone();
		Emulator.holdLoop(0);
		Emulator.answer(Emulator.SOFT_LEFT);
		assertEquals(0, GameCanvas.screenId);
		assertEquals(1, GameCanvas.gameState);
		assertNotNull(PMIDlet.openRecord(GameCanvas.saveFileName));
	}

	@Test
	public void b_playWithASaveReadsItBackFieldForField() {
		// Fields the save holds are cleared or changed first, so the asserts show the values came
		// from the record and not from what was left in memory.
		int ballX = GameSettings.ballX;
		int ballSpeedY = GameSettings.ballSpeedY;
		GameLogic.balls = 4;
		GameSettings.ballX = 0;
		GameSettings.ballSpeedY = 0;
		Level.objects = new byte[0];
		Level.queueCount = 0;
		Emulator.choose(7);
		// With a save present, command 7 opens screen 1 instead of the table.
		assertEquals(1, GameCanvas.screenId);
		assertEquals(4321, GameLogic.score);
		assertEquals(2, GameLogic.balls);
		assertEquals(700, GameLogic.bonus);
		assertEquals(3, GameLogic.multiplier);
		assertEquals(ballX, GameSettings.ballX);
		assertEquals(ballSpeedY, GameSettings.ballSpeedY);
		assertEquals(1, Level.stage);
		assertEquals(2, Level.stageProgress);
		assertEquals(true, Level.stageCleared);
		assertArrayEquals(savedTable, Level.objects);
		assertEquals(savedTable.length, Level.dataLength);
		assertEquals(1, Level.eventCount);
		assertEquals(123, Level.events[0]);
		assertEquals(1, Level.queueCount);
		assertEquals(240, Level.queue[0]);
		assertEquals(-1, Level.queue[1]);
	}

	@Test
	public void c_continuePlaysOnFromTheSave() {
		int ballY = GameSettings.ballY;
		GameSettings.tiltActive = false;
		// FIRE continues the saved game: the ball stays where it was saved, and state 0 holds for
		// 500 ms until the next FIRE starts play.
		Emulator.press(Emulator.FIRE);
		Emulator.await(() -> GameCanvas.gameState == 2 && !GameLogic.needsInit && !GameCanvas.loading, 3000);
		assertEquals(0, GameLogic.state);
		assertEquals(ballY, GameSettings.ballY);
		Emulator.sleep(500);
		assertEquals(0, GameLogic.state);
		Emulator.press(Emulator.FIRE);
		Emulator.await(() -> GameLogic.state == 1, 1000);
		assertEquals(4321, GameLogic.score);
		assertEquals(77, Level.objects[3000]);
	}

	@Test
	public void d_newGameOverASaveAsksThenStartsAFreshTable() {
		// Draining the last ball ends the game and asks the game-over question; SOFT_RIGHT
		// declines it.
		TableTest.hold();
		GameLogic.balls = 1;
		GameSettings.ballTimer = 0;
		TableTest.placeBall(80, 299, 0, 3);
		Emulator.holdLoop(0);
		Emulator.awaitDialog();
		Emulator.answer(Emulator.SOFT_RIGHT);
		Emulator.choose(7);
		Emulator.choose(14);
		Emulator.awaitDialog();
		// Answering no to command 14 keeps screen 1 and the save.
		Emulator.answer(Emulator.SOFT_RIGHT);
		assertEquals(1, GameCanvas.screenId);
		assertNotNull(PMIDlet.openRecord(GameCanvas.saveFileName));
		Emulator.choose(14);
		Emulator.awaitDialog();
		// Yes deletes the save and starts a fresh table: object byte 3000 is back to 0, the score
		// is 0 and there are four balls.
		Emulator.answer(Emulator.SOFT_LEFT);
		Emulator.await(() -> GameCanvas.gameState == 2 && !GameLogic.needsInit && !GameCanvas.loading, 3000);
		assertNull(PMIDlet.openRecord(GameCanvas.saveFileName));
		assertEquals(0, Level.objects[3000]);
		assertEquals(0, GameSettings.ballState);
		Emulator.await(() -> GameLogic.state == 1, 8000);
		assertEquals(0, GameLogic.score);
		assertEquals(4, GameLogic.balls);
	}
}
