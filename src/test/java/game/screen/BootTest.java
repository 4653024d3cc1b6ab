/*
 * Boots the MIDlet headless and follows it to game state 3 with its key prompt, then through
 * screen 4 into the seven-row main menu, and paints that menu once.
 */
package game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BootTest {
	@Test
	public void bootsThroughSplashAndMusicQuestionToMainMenu() {
		GameCanvas canvas = Emulator.start();
		Emulator.await(() -> GameCanvas.stage == 1, 3000);
		assertNotNull(GameCanvas.zedImage);
		// Either condition ends this wait, so a stage 3 passed between two samples still lets the
		// test go on.
		Emulator.await(() -> GameCanvas.stage == 3 || GameCanvas.gameState == 3, 8000);
		Emulator.await(() -> GameCanvas.gameState == 3, 5000);
		assertEquals("PRESS ANY KEY", GameCanvas.texts[33]);
		Emulator.press(Emulator.FIRE);
		Emulator.await(() -> GameCanvas.gameState == 1, 2000);
		assertEquals(4, GameCanvas.screenId);
		Emulator.press(Emulator.FIRE);
		Emulator.await(() -> GameCanvas.screenId == 0, 2000);
		assertEquals(7, canvas.currentLayout.length);
		assertEquals(4, GameCanvas.lastVisibleIndex);
		assertEquals("PLAY", GameCanvas.texts[canvas.currentLayout[0]]);
		Image screen = Image.createImage(ScreenSize.width, ScreenSize.height);
		canvas.paint(screen.getGraphics());
	}
}
