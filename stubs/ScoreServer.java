// Stand-in for the game's score server (not the real service): a plain HTTP server on this
// machine that answers the game's three requests from what it was sent and has stored in memory.
// Start: java stubs/ScoreServer.java [port]   (port 8765 by default, as pinball.jad expects)
//
// A request is a POST whose body is a type byte and its data; the reply is a status byte and its
// data. Type 3 checks that names can be registered (0). Type 2 registers the name in the body:
// 0 done, 3 and a suggested name when it is taken, 5 when it is not letters and digits. Type 0
// uploads a score (level, sender, statistics, game, version, score, board) and is answered 0 and
// the leaderboard: a count, the sender's rank, then name, 3-byte code, score and board of each
// row; level 1 ranks the sender's board, any other level all boards. Status 2: unknown sender.
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
	static final int ROWS = 10;
	static final Map<String, String> codes = new HashMap<>();
	/** The best score of each name on each board: "name board" to score. */
	static final Map<String, Long> best = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			byte[] reply;
			try {
				reply = answer(new DataInputStream(exchange.getRequestBody()));
			} catch (IOException ex) {
				reply = new byte[] {6, 1};
			}
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		System.out.println("score server stand-in on port " + port);
	}

	static synchronized byte[] answer(DataInputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int type = in.read();
		if (type == 3) {
			out.writeByte(0);
		} else if (type == 2) {
			String name = new String(in.readAllBytes(), "UTF-8").trim().toUpperCase();
			if (!name.matches("[A-Z0-9]+")) {
				out.writeByte(5);
			} else if (codes.containsKey(name)) {
				int n = 2;
				while (codes.containsKey(name + n)) {
					n++;
				}
				out.writeByte(3);
				out.writeUTF(name + n);
			} else {
				codes.put(name, String.format("%03d", codes.size() + 1));
				out.writeByte(0);
			}
		} else if (type == 0) {
			int level = in.readByte();
			String name = in.readUTF();
			long time = in.readLong();
			int statsBoard = in.readInt();
			int games = in.readInt();
			in.readInt();
			in.readByte();
			String game = in.readUTF();
			String version = in.readUTF();
			in.readByte();
			int score = in.readInt();
			int board = in.readInt();
			System.out.println(game + " " + version + " " + name + ": score " + score + " on board " + board + ", played " + time + " ms, " + games + " games, last board " + statsBoard);
			if (!codes.containsKey(name)) {
				out.writeByte(2);
			} else {
				best.merge(name + " " + board, (long) score, Math::max);
				leaderboard(out, name + " " + board, level == 1 ? board : null);
			}
		} else {
			out.writeByte(6);
			out.writeByte(type);
		}
		return bytes.toByteArray();
	}

	static void leaderboard(DataOutputStream out, String sender, Integer board) throws IOException {
		List<String> rows = new ArrayList<>();
		for (String key : best.keySet()) {
			if (board == null || key.endsWith(" " + board)) {
				rows.add(key);
			}
		}
		rows.sort((a, b) -> Long.compare(best.get(b), best.get(a)));
		int rank = rows.indexOf(sender) + 1;
		List<String> sent = new ArrayList<>(rows.subList(0, Math.min(ROWS, rows.size())));
		if (rank > ROWS) {
			sent.set(ROWS - 1, sender);
		}
		out.writeByte(0);
		out.writeByte(sent.size());
		out.writeInt(rank);
		for (String key : sent) {
			String name = key.substring(0, key.lastIndexOf(' '));
			out.writeUTF(name);
			out.write(codes.get(name).getBytes("UTF-8"));
			out.writeLong(best.get(key));
			out.writeInt(Integer.parseInt(key.substring(key.lastIndexOf(' ') + 1)));
		}
	}
}
