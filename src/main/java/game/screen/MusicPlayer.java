package game.screen;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays MIDI tracks through javax.microedition.media. A machine with no sound device gives no
 * players, which is no error for the game: the tracks are then silent.
 */
public final class MusicPlayer {
	private static MusicPlayer instance;
	private static Vector players = new Vector();
	/**
	 * The track last started, -1 before any.
	 */
	public static int current = -1;

	public static MusicPlayer getInstance() {
		if(instance == null) {
			instance = new MusicPlayer();
		}
		return instance;
	}

	/**
	 * Loads a MIDI resource and gives its track number.
	 */
	public static int load(String name) {
		Player player = null;
		try {
			InputStream input = MusicPlayer.class.getResourceAsStream("/" + name);
			player = Manager.createPlayer(input, "audio/midi");
			player.realize();
		} catch(Throwable ex) {
			player = null;
		}
		// A failed load still adds null, so track numbers follow load order.
		players.addElement(player);
		return players.size() - 1;
	}

	public void play(int track, boolean loop) {
		// current is set even when the track has no player.
		current = track;
		Player player = player(track);
		if(player == null) {
			return;
		}
		try {
			// -1 makes the player loop until it is stopped.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch(Throwable ex) {
		}
	}

	public static void stop(int track) {
		Player player = player(track);
		if(player == null) {
			return;
		}
		try {
			player.stop();
			// Rewinds, so the next play starts from the beginning.
			player.setMediaTime(0);
		} catch(Throwable ex) {
		}
	}

	/**
	 * Plays a note of the given MIDI pitch for a tenth of a second.
	 */
	public static void tone(int note) {
		try {
			// Lasts 100 ms at volume 80 of 100.
			Manager.playTone(note, 100, 80);
		} catch(Throwable ex) {
		}
	}

	private static Player player(int track) {
		// An unknown track or one that failed to load gives null, and the caller stays silent.
		if(track < 0 || track >= players.size()) {
			return null;
		}
		return (Player) players.elementAt(track);
	}
}
