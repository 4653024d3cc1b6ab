package game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.pinball.PMIDlet;

/**
 * The client against the score server stand-in of stubs/, started on a free port of this machine.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	static GameCanvas canvas;
	static Process server;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		try(ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		try(FileWriter jad = new FileWriter("target/online.jad")) {
			jad.write("MIDlet-Version: 1.0\nScoreServer-URL: http://localhost:" + port + "/\n");
		}
		startServer();
		Emulator.jad = "target/online.jad";
		canvas = Emulator.startToMenu();
	}

	static void startServer() throws IOException {
		server = new ProcessBuilder("java", "stubs/ScoreServer.java", String.valueOf(port)).inheritIO().start();
		long end = System.currentTimeMillis() + 20000;
		while(true) {
			try(Socket socket = new Socket("localhost", port)) {
				return;
			} catch(IOException ex) {
				assertTrue(System.currentTimeMillis() < end);
				Emulator.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	static void type(String keys) {
		for(char key : keys.toCharArray()) {
			if(key == ' ') {
				Emulator.sleep(1100);
			} else {
				Emulator.press(key);
			}
		}
	}

	/**
	 * Registers a name as another player would.
	 */
	static void register(String name) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(("\u0002" + name).getBytes("UTF-8"));
		assertEquals(0, connection.getInputStream().read());
	}

	static void awaitMessage(String message) {
		Emulator.await(() -> canvas.overlay != null && canvas.overlay.message.equals(message), 5000);
	}

	static void awaitPrompt() {
		Emulator.await(() -> canvas.overlay != null && canvas.overlay.title.equals(GameCanvas.highscoreLines[5]), 5000);
	}

	@Test
	public void a_anEmptyNameSendsNothing() {
		assertTrue(PMIDlet.onlineEnabled);
		Emulator.choose(9);
		Emulator.press(Emulator.FIRE);
		awaitMessage(GameCanvas.highscoreLines[2]);
		Emulator.press(Emulator.SOFT_LEFT);
		awaitPrompt();
		Emulator.answer(Emulator.SOFT_LEFT);
		assertEquals(6, GameCanvas.screenId);
		assertEquals("", PMIDlet.playerName);
	}

	@Test
	public void b_aTakenNameIsReplacedByTheSuggestionThenTheLeaderboardShows() throws Exception {
		register("BOB");
		Emulator.press(Emulator.FIRE);
		awaitMessage(GameCanvas.highscoreLines[2]);
		Emulator.press(Emulator.SOFT_LEFT);
		awaitPrompt();
		type("22 666 22");
		Emulator.press(Emulator.SOFT_LEFT);
		awaitMessage(GameCanvas.highscoreLines[11] + " BOB2");
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.await(() -> GameCanvas.scoreEntries != null, 5000);
		assertEquals("BOB2", PMIDlet.playerName);
		assertEquals("BOB2", settingsName());
		assertEquals(6, GameCanvas.screenId);
		assertEquals(1, GameCanvas.scoreEntries.length);
		assertEquals("BOB2", GameCanvas.scoreEntries[0].name);
		assertEquals("002", GameCanvas.scoreEntries[0].code);
		assertTrue(GameCanvas.scoreEntries[0].highlighted);
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(null, GameCanvas.scoreEntries);
		assertEquals(6, GameCanvas.screenId);
	}

	static String settingsName() throws IOException {
		DataInputStream settings = PMIDlet.openRecord("settings");
		settings.readInt();
		settings.readBoolean();
		return PMIDlet.readString(settings);
	}

	@Test
	public void c_withTheServerDownTheErrorOffersARetry() throws Exception {
		server.destroy();
		server.waitFor();
		Emulator.press(Emulator.FIRE);
		awaitMessage(GameCanvas.highscoreLines[7] + ". " + GameCanvas.highscoreLines[14]);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.sleep(200);
		awaitMessage(GameCanvas.highscoreLines[7] + ". " + GameCanvas.highscoreLines[14]);
		Emulator.answer(Emulator.SOFT_RIGHT);
		assertEquals(6, GameCanvas.screenId);
		assertEquals(null, GameCanvas.scoreEntries);
		startServer();
		register("BOB2");
	}

	@Test
	public void d_gameOverOffersTheUploadAndShowsTheLeaderboard() {
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.choose(7);
		Emulator.await(() -> GameLogic.state == 0 && GameCanvas.gameState == 2 && !GameCanvas.loading, 5000);
		Emulator.holdLoop(Integer.MIN_VALUE / 2);
		GameLogic.state = 1;
		GameLogic.score = 5000;
		GameLogic.balls = 1;
		GameSettings.ballState = 1;
		GameSettings.ballTimer = 0;
		GameSettings.ballX = 1080 << 16;
		GameSettings.ballY = 1400 << 16;
		Emulator.holdLoop(0);
		awaitMessage(GameCanvas.highscoreLines[0]);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.await(() -> GameCanvas.screenId == 6 && GameCanvas.scoreEntries != null, 5000);
		assertEquals(1, GameCanvas.gameState);
		assertEquals(5000L, GameCanvas.scoreEntries[0].score);
	}

	@Test
	public void e_statisticsGoWithTheNextRequest() throws IOException {
		NetworkRequest.record(1000L, 7, 1, 0);
		NetworkRequest.record(500L, 0, 0, 0);
		DataInputStream header = header();
		assertEquals(PMIDlet.playerName, header.readUTF());
		assertEquals(1500L, header.readLong());
		assertEquals(7, header.readInt());
		assertEquals(1, header.readInt());
		header = header();
		header.readUTF();
		assertEquals(0L, header.readLong());
		assertEquals(7, header.readInt());
		assertEquals(0, header.readInt());
	}

	static DataInputStream header() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		NetworkRequest.writeHeader(new DataOutputStream(bytes));
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/**
	 * A leaderboard reply of that count and rank, with one row for each of the count.
	 */
	static boolean readLeaderboard(int count, int rank) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(count);
		out.writeInt(rank);
		for(int i = 0; i < count; i++) {
			out.writeUTF("P" + i);
			out.writeBytes("00" + i);
			out.writeLong(1000 - i);
			out.writeInt(1);
		}
		Method method = GameCanvas.class.getDeclaredMethod("readLeaderboard", DataInputStream.class);
		method.setAccessible(true);
		try {
			return (Boolean) method.invoke(canvas, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		} catch(InvocationTargetException ex) {
			assertTrue(ex.getCause() instanceof IOException);
			return false;
		}
	}

	@Test
	public void f_readLeaderboardMarksThePlayersRow() throws Exception {
		assertTrue(readLeaderboard(3, 2));
		assertEquals(3, GameCanvas.scoreEntries.length);
		assertTrue(GameCanvas.scoreEntries[1].highlighted);
		assertFalse(GameCanvas.scoreEntries[0].highlighted);
		assertTrue(readLeaderboard(5, 42));
		assertEquals(6, GameCanvas.scoreEntries.length);
		assertEquals(-1, GameCanvas.scoreEntries[4].rank);
		assertEquals(42, GameCanvas.scoreEntries[5].rank);
		assertEquals("P4", GameCanvas.scoreEntries[5].name);
		assertTrue(GameCanvas.scoreEntries[5].highlighted);
		assertFalse(readLeaderboard(-1, 1));
		assertFalse(readLeaderboard(3, 0));
		assertTrue(readLeaderboard(0, 0));
		assertEquals(0, GameCanvas.scoreEntries.length);
	}

	@Test
	public void g_aLongLeaderboardScrollsWhileDownIsHeld() throws Exception {
		assertTrue(readLeaderboard(10, 13));
		canvas.paint(Image.createImage(ScreenSize.width, ScreenSize.height).getGraphics());
		assertTrue(canvas.scrollable);
		canvas.keyPressed(Emulator.DOWN);
		Emulator.sleep(400);
		canvas.keyReleased(Emulator.DOWN);
		Emulator.sleep(100);
		int offset = canvas.scrollOffset;
		assertTrue(offset > 0);
		Emulator.sleep(200);
		assertEquals(offset, canvas.scrollOffset);
		Emulator.press(Emulator.SOFT_RIGHT);
	}
}
