package game.screen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.pinball.PMIDlet;

/**
 * One request to the score server, whose address is the application property ScoreServer-URL.
 * The request is an HTTP POST of the type byte and the bytes of output; the reply's first byte
 * is the status, and input reads the rest. A request that fails leaves status -1.
 * Types: 0 score upload and leaderboard, 2 register a name, 3 name check.
 */
public final class NetworkRequest implements Runnable {
	private static long pendingTime = 0L;
	private static int pendingBoard = 0;
	private static int pendingGames = 0;
	private static int pendingOther = 0;
	public int type;
	public ByteArrayOutputStream output;
	public int status = -1;
	public DataInputStream input;
	public HttpConnection connection;

	public NetworkRequest(int type, ByteArrayOutputStream output) {
		this.type = type;
		this.output = output;
	}

	/**
	 * Adds to the statistics that the next score upload sends.
	 */
	public static void record(long time, int scoreTable, int games, int other) {
		pendingTime += time;
		if(scoreTable != 0) {
			// A zero leaves the last board. The board is not cleared when sent.
			pendingBoard = scoreTable;
		}
		pendingGames += games;
		pendingOther += other;
	}

	/**
	 * Who is sending, then the statistics pending, which are counted as sent.
	 */
	public static void writeHeader(DataOutputStream out) throws IOException {
		// The name comes first, then the time as a long and the board, games and other counts as
		// ints.
		out.write(PMIDlet.encode(PMIDlet.playerName));
		out.writeLong(pendingTime);
		out.writeInt(pendingBoard);
		out.writeInt(pendingGames);
		out.writeInt(pendingOther);
		// These are cleared once written, whether or not the request later succeeds.
		pendingTime = 0L;
		pendingGames = 0;
		pendingOther = 0;
	}

	public void run() {
		try {
			// Blocks on the network. input and connection are left open for the reader of the
			// reply.
			connection = (HttpConnection) Connector.open(PMIDlet.instance.getAppProperty("ScoreServer-URL"));
			connection.setRequestMethod(HttpConnection.POST);
			byte[] body = output.toByteArray();
			OutputStream out = connection.openOutputStream();
			// The type is sent as one byte ahead of the body.
			out.write(type);
			out.write(body);
			out.close();
			input = connection.openDataInputStream();
			// The reply's first byte, or -1 when the reply is empty.
			status = input.read();
		} catch(Exception ex) {
			status = -1;
		}
	}
}
