/*
 * Walks the main menu of one booted MIDlet. The tests share that MIDlet and its static state, so
 * NAME_ASCENDING runs them in letter order, each starting where the last one left off, and h ends
 * the MIDlet.
 */
package game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.pinball.PMIDlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void start() {
		canvas = Emulator.startToMenu();
	}

	@Test
	public void a_upAndDownScrollTheFiveRowWindow() {
		// Five DOWN presses from row 0 select row 5, and the five-row window then shows rows 2 to
		// 6.
		for(int i = 0; i < 5; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(5, canvas.selectedIndex);
		assertEquals(2, GameCanvas.firstVisibleIndex);
		assertEquals(6, GameCanvas.lastVisibleIndex);
		// The '8' and '2' keys move like DOWN and UP; the second '8' finds the last of the seven
		// rows and stays on 6.
		Emulator.press('8');
		Emulator.press('8');
		assertEquals(6, canvas.selectedIndex);
		assertEquals(6, GameCanvas.lastVisibleIndex);
		for(int i = 0; i < 5; i++) {
			Emulator.press('2');
		}
		assertEquals(1, canvas.selectedIndex);
		assertEquals(0, GameCanvas.firstVisibleIndex);
		Emulator.press(Emulator.UP);
		assertEquals(0, canvas.selectedIndex);
	}

	@Test
	public void b_optionsTurnMusicOnAndOffAndBackReturns() {
		Emulator.choose(17);
		assertEquals(4, GameCanvas.screenId);
		// On screen 4 the second row turns music off and the first turns it on; both return to
		// screen 0, and turning it on starts the menu track.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(0, GameCanvas.screenId);
		assertFalse(PMIDlet.musicEnabled);
		Emulator.choose(17);
		Emulator.press(Emulator.FIRE);
		assertEquals(0, GameCanvas.screenId);
		assertTrue(PMIDlet.musicEnabled);
		assertEquals(GameCanvas.menuTrack, MusicPlayer.current);
		Emulator.choose(17);
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(0, GameCanvas.screenId);
		Emulator.press(Emulator.CLEAR);
		assertEquals(0, GameCanvas.screenId);
	}

	@Test
	public void c_helpTopicsShowTheirTexts() {
		Emulator.choose(11);
		assertEquals(5, GameCanvas.screenId);
		Emulator.press(Emulator.FIRE);
		assertEquals(GameCanvas.texts[26], Emulator.awaitDialog().message);
		// Either soft key closes a help dialog, and the help screen 5 stays.
		Emulator.answer(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(GameCanvas.texts[27], Emulator.awaitDialog().message);
		Emulator.answer(Emulator.SOFT_LEFT);
		assertEquals(5, GameCanvas.screenId);
		Emulator.press(Emulator.CLEAR);
		assertEquals(0, GameCanvas.screenId);
	}

	@Test
	public void d_aboutShowsTheVersion() {
		Emulator.choose(12);
		// The version is PMIDlet.version, "1.0" in this run.
		assertEquals(GameCanvas.texts[28] + "\nV.1.0" + GameCanvas.texts[29], Emulator.awaitDialog().message);
		Emulator.answer(Emulator.FIRE);
		assertEquals(0, GameCanvas.screenId);
	}

	@Test
	public void e_creditsShowTextThenMainMenu() {
		Emulator.choose(10);
		assertEquals(GameCanvas.texts[69], Emulator.awaitDialog().message);
		Emulator.answer(Emulator.SOFT_RIGHT);
		assertEquals(0, GameCanvas.screenId);
		assertEquals(1, GameCanvas.gameState);
	}

	@Test
	public void f_progressLastsUntilTheWorkerEnds() throws Exception {
		Thread worker = new Thread(() -> Emulator.sleep(400));
		worker.start();
		long start = System.currentTimeMillis();
		// showProgress returns only after the 400 ms worker ends, checked with 50 ms of slack, and
		// no overlay is left afterwards.
		DialogBox.showProgress("WAIT".toCharArray(), GameCanvas.font, worker, canvas);
		assertTrue(System.currentTimeMillis() - start >= 350);
		assertNull(canvas.overlay);
	}

	/**
	 * The prompt runs on a thread of the test, as it runs on the game loop's thread in the
	 * game; the loop is held meanwhile so that it takes no keys.
	 */
	@Test
	public void g_promptTakesMultiTapLetters() throws Exception {
		Emulator.holdLoop(Integer.MIN_VALUE / 2);
		String[] typed = new String[2];
		Thread asker = new Thread(() -> {
			typed[0] = DialogBox.prompt("NAME", GameCanvas.font, canvas);
			typed[1] = DialogBox.prompt("NAME", GameCanvas.font, canvas);
		});
		asker.start();
		Emulator.awaitDialog();
		// "22 2 777 3 9" types B, A, R, D, W. A pause of 1100 ms ends the letter, so 22 then 2
		// gives B then A rather than C, while a different key such as 3 after 777 starts a new
		// letter at once. CLEAR then removes the W, and SOFT_LEFT accepts BARD.
		for(char key : "22 2 777 3 9".toCharArray()) {
			if(key == ' ') {
				Emulator.sleep(1100);
			} else {
				Emulator.press(key);
			}
		}
		Emulator.press(Emulator.CLEAR);
		Emulator.press(Emulator.SOFT_LEFT);
		// The pause lets the first prompt close, so awaitDialog finds the second one rather than
		// the first.
		Emulator.sleep(200);
		Emulator.awaitDialog();
		Emulator.press('4');
		// SOFT_RIGHT on the second prompt returns "" even though a letter was typed.
		Emulator.press(Emulator.SOFT_RIGHT);
		asker.join(2000);
		Emulator.holdLoop(0);
		assertEquals("BARD", typed[0]);
		assertEquals("", typed[1]);
	}

	@Test
	public void h_exitAsksThenEndsTheMidlet() {
		Emulator.choose(13);
		assertEquals(GameCanvas.texts[32], Emulator.awaitDialog().message);
		// SOFT_RIGHT on the exit question keeps the game running; SOFT_LEFT ends the MIDlet.
		Emulator.answer(Emulator.SOFT_RIGHT);
		assertEquals(0, GameCanvas.screenId);
		assertTrue(GameCanvas.running);
		Emulator.choose(13);
		Emulator.awaitDialog();
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.await(() -> !GameCanvas.running, 2000);
	}
}
