/*
 * Starts the game and keeps its settings. The first startApp reads the MIDlet-Version and
 * ScoreServer-URL properties, loads the saved settings, shows a new GameCanvas and starts a thread
 * that runs its loop; any later startApp only shows that canvas again. The settings are one record
 * holding an int language, a boolean music flag and the player name in writeUTF form, written and
 * read in that order.
 */
package z.playw.pinball;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.screen.GameCanvas;

/**
 * The MIDlet: creates the canvas, loads the settings and runs the game loop on its own thread.
 */
public class PMIDlet extends MIDlet implements Runnable {
	public static PMIDlet instance;
	public static GameCanvas canvas;
	public static final String settingsName = "settings";
	public static int language = 0;
	public static boolean musicEnabled = true;
	public static String playerName = "";
	public static String pendingName = "";
	public static boolean onlineEnabled = false;
	public static String version = "1.0";
	public static String gameId = "PINBALL";
	// lang.dat is the one language there is
	public static short[] languageMenu = {0};
	public static String[] languageTitles = {"LANGUAGE"};
	public static String[] languageNames = {"ENGLISH"};

	protected void startApp() {
		// The canvas is static and outlives pauseApp, so a resume finds it set and no second loop
		// thread is started.
		if(canvas != null) {
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		instance = this;
		if(getAppProperty("MIDlet-Version") != null) {
			version = getAppProperty("MIDlet-Version");
		}
		onlineEnabled = getAppProperty("ScoreServer-URL") != null;
		// Loaded before the canvas is built, so the static fields already hold the saved values
		// when it is made.
		loadSettings();
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// The loop is ended only through the shared running flag; nothing here waits for the loop
		// thread to finish.
		GameCanvas.running = false;
	}

	public void run() {
		canvas.runLoop();
	}

	/**
	 * Ends the game loop and tells the host that the MIDlet is destroyed.
	 */
	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	private static void loadSettings() {
		DataInputStream input = openRecord(settingsName);
		if(input == null) {
			return;
		}
		try {
			// Read in the order saveSettings writes. A record cut short keeps what was read and
			// the defaults after it, so one that ends after the boolean leaves playerName at "".
			language = input.readInt();
			musicEnabled = input.readBoolean();
			playerName = readString(input);
		} catch(IOException ex) {
			ex.printStackTrace();
		}
	}

	public static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeInt(language);
			output.writeBoolean(musicEnabled);
			output.write(encode(playerName));
			writeRecord(settingsName, bytes.toByteArray());
		} catch(IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The first record of the record store of that name, or null when there is none.
	 */
	public static DataInputStream openRecord(String name) {
		try {
			// With false a missing store is not created; the exception lands in the outer catch
			// and gives null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				if(store.getNumRecords() == 0) {
					return null;
				}
				return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			} finally {
				store.closeRecordStore();
			}
		} catch(Exception ex) {
			return null;
		}
	}

	public static void writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The first record added to a store gets id 1, so both branches leave the data where
			// openRecord reads it.
			if(store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch(Exception ex) {
		}
	}

	/**
	 * A string as a request carries it: its length as a short, then its UTF-8 bytes.
	 */
	public static byte[] encode(String text) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The UTF-8 bytes follow a two-byte length, so "BOB" becomes 0, 3, 'B', 'O', 'B';
			// readString reads the same form back.
			new DataOutputStream(bytes).writeUTF(text);
			return bytes.toByteArray();
		} catch(IOException ex) {
			return new byte[2];
		}
	}

	public static String readString(DataInputStream input) throws IOException {
		return input.readUTF();
	}
}
