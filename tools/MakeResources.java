// Writes the binary resources of the jar into src/main/resources: the fonts (glyphs drawn from
// the machine's DejaVu fonts), the placeholder art (plain images), the sprites, menu.mid and
// pdata.dat (the table). Run from the project folder: java tools/MakeResources.java
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class MakeResources {
	/**
	 * Paths are relative to the working directory, and FileOutputStream does not create folders,
	 * so src/main/resources must already exist or the first write throws.
	 */
	static final String DIR = "src/main/resources/";

	/**
	 * pdata() appends to the static table and advances end, so it must run once per process; a
	 * second call would place its records after the first set.
	 */
	public static void main(String[] args) throws IOException {
		plain("zed.png", 120, 60, 0x3050A0);
		plain("nba_license_background.png", 120, 160, 0x204080);
		plain("logo_nba.png", 80, 80, 0x802020);
		plain("splash.png", 240, 320, 0x301050);
		plain("display.png", 240, 40, 0x101010);
		plain("highs_red.png", 40, 36, 0x601818);
		plain("highs_green.png", 40, 36, 0x186018);
		plain("display_inferior_a.png", 20, 22, 0x181818);
		plain("display_inferior_b.png", 40, 22, 0x282828);
		plain("menu.png", 16, 16, 0x404040);
		plain("fondo.png", 240, 258, 0x3A0A40);
		plain("pinball.png", 240, 400, 0x102030);
		// The top half of the 16 by 16 image keeps 0x6080C0, and fill repaints rows 8 to 15 with
		// 0x4060A0.
		BufferedImage arrows = image(16, 16, 0x6080C0);
		fill(arrows, 0, 8, 16, 8, 0x4060A0);
		write("flechas.png", png(arrows));
		// ARGB rather than RGB, so the pixels outside the circle stay transparent.
		BufferedImage ball = new BufferedImage(11, 11, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = ball.createGraphics();
		g.setColor(new Color(0xE0E0E0));
		g.fillOval(0, 0, 11, 11);
		write("bola.png", png(ball));
		font("font.nfont", new Font("DejaVu Sans", Font.BOLD, 12), 0xFFFFFF, 1);
		font("lcd1.nfont", new Font("DejaVu Sans Mono", Font.BOLD, 16), 0xFF9020, 1);
		font("lcd2.nfont", new Font("DejaVu Sans Mono", Font.BOLD, 11), 0xFF9020, 1);
		sprite("fireball.ajo", 9, 16, 12, 0xFF6010, new int[][] {{0, 1, 2, 3}, {4, 5, 6, 7, 8}});
		sprite("characters.ajo", 8, 40, 40, 0x6A2A70, new int[][] {{0}});
		sprite("lost.ajo", 3, 60, 30, 0x502020, new int[][] {{0, 1, 2}});
		write("menu.mid", midi());
		write("pdata.dat", pdata());
	}

	static BufferedImage image(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		fill(img, 0, 0, w, h, rgb);
		return img;
	}

	static void fill(BufferedImage img, int x, int y, int w, int h, int rgb) {
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(x, y, w, h);
	}

	static void plain(String name, int w, int h, int rgb) throws IOException {
		write(name, png(image(w, h, rgb)));
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(DIR + name))) {
			out.write(data);
		}
	}

	/** .nfont: height, spacing, glyph count, (char, x, width) each, PNG length and bytes. */
	static void font(String name, Font font, int rgb, int spacing) throws IOException {
		// A 1 by 1 image only supplies a Graphics2D to read the font metrics from.
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
		// Glyphs are drawn with their baseline at y = ascent, so ascent plus descent is the least
		// height that holds every glyph.
		int height = metrics.getAscent() + metrics.getDescent();
		int total = 0;
		// The 95 printable ASCII characters 32 to 126 sit side by side, so the strip is exactly as
		// wide as their widths added up.
		for (char c = 32; c < 127; c++) {
			total += metrics.charWidth(c);
		}
		BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = strip.createGraphics();
		// With antialiasing off, each pixel is either the given colour or fully transparent.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		g.setColor(new Color(rgb));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(height);
		out.writeByte(spacing);
		out.writeShort(127 - 32);
		int x = 0;
		for (char c = 32; c < 127; c++) {
			g.drawString(String.valueOf(c), x, metrics.getAscent());
			out.writeShort(c);
			out.writeShort(x);
			// Each width must fit in one unsigned byte (0 to 255); x is a short, so the strip may
			// be at most 65535 pixels wide.
			out.writeByte(metrics.charWidth(c));
			x += metrics.charWidth(c);
		}
		byte[] image = png(strip);
		out.writeInt(image.length);
		out.write(image);
		write(name, bytes.toByteArray());
	}

	/** .ajo: frames (x, y, w, h) side by side in one plain image, animations, PNG. */
	static void sprite(String name, int frames, int w, int h, int rgb, int[][] animations) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(frames);
		for (int i = 0; i < frames; i++) {
			// Frame i starts at x = i * w; fireball frame 3, for example, starts at x = 48.
			out.writeShort(i * w);
			out.writeShort(0);
			out.writeByte(w);
			out.writeByte(h);
		}
		out.writeByte(animations.length);
		for (int[] animation : animations) {
			out.writeByte(animation.length);
			for (int frame : animation) {
				out.writeByte(frame);
			}
		}
		// One strip frames * w wide, 144 pixels for fireball's 9 frames of 16.
		byte[] image = png(image(frames * w, h, rgb));
		out.writeInt(image.length);
		out.write(image);
		write(name, bytes.toByteArray());
	}

	/** A short tune: one track of eight notes. */
	static byte[] midi() throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		int[] notes = {60, 64, 67, 72, 67, 64, 60, 55};
		for (int note : notes) {
			// Delta 0, note-on on channel 0 at velocity 100; then delta 0x83 0x60, a
			// variable-length number for 3 * 128 + 96 = 480 ticks, then note-off. At 480 ticks per
			// quarter, each note lasts one quarter.
			track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, (byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0});
		}
		// The end-of-track meta event, which closes every MIDI track.
		track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		// Header: 6 bytes of data, format 0, one track, 480 ticks per quarter note.
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(480);
		out.writeBytes("MTrk");
		out.writeInt(track.size());
		track.writeTo(out);
		return bytes.toByteArray();
	}

	/**
	 * Records start at offset 16, leaving bytes 0 to 15 for the header that pdata fills at the
	 * end.
	 */
	static byte[] table = new byte[3400];
	static int end = 16;

	/**
	 * Layout: a 2-byte length, the kind at +2, +3 to +5 left zero, then the shorts from +6. The
	 * first wall lands at 16 with length 6 + 4 * 2 = 14, so the next record starts at 30.
	 */
	static int record(int kind, int... shorts) {
		int at = end;
		int length = 6 + shorts.length * 2;
		put(at, length);
		table[at + 2] = (byte) kind;
		for (int i = 0; i < shorts.length; i++) {
			put(at + 6 + i * 2, shorts[i]);
		}
		end += length;
		return at;
	}

	/**
	 * Big-endian, low 16 bits only, so -1 is stored as 0xFFFF.
	 */
	static void put(int at, int value) {
		table[at] = (byte) (value >> 8);
		table[at + 1] = (byte) value;
	}

	/** pdata.dat: the sprite list, then the table block (Level's javadoc tells its layout). */
	static byte[] pdata() throws IOException {
		int[][] walls = {{4, 30, 4, 230}, {4, 30, 30, 4}, {30, 4, 140, 4}, {140, 4, 172, 36}, {172, 36, 172, 286},
				{158, 70, 158, 286}, {158, 286, 172, 286}, {4, 230, 50, 258}, {158, 230, 112, 258}};
		// Each wall is a kind 1 record of four values (x1, y1, x2, y2); the nine walls fill
		// offsets 16 to 141.
		for (int[] wall : walls) {
			record(1, wall);
		}
		record(4, 50, 258, 30, 1, 0);
		record(4, 112, 258, 30, -1, 0);
		record(5, 300);
		record(6, 165, 280, 12);
		int lost = record(28, 0, 0, 0);
		table[lost + 6] = 0;
		table[lost + 7] = 0;
		// The first short is rewritten as two bytes, 6 and 0xFF.
		int stageDisplay = record(27, 0, 0, 0, 0, 50);
		table[stageDisplay + 6] = 6;
		table[stageDisplay + 7] = -1;
		int targetDisplay = record(26, 0, 0, 0, 0, 40, 0);
		table[targetDisplay + 6] = 1;
		// This record is made before the bumpers so that each of them can hold its offset, 240.
		// Its own bytes are filled in afterwards, once the offset of the first bumper (256) is
		// known.
		int bumperDisplay = record(27, 0, 0, 0, 0, 30);
		int bumpers[] = {record(2, 60, 80, 10, 100, bumperDisplay), record(2, 110, 80, 10, 100, bumperDisplay), record(2, 85, 120, 10, 100, bumperDisplay)};
		table[bumperDisplay + 6] = 5;
		table[bumperDisplay + 7] = -1;
		table[bumperDisplay + 8] = 1;
		// The short at +9 and +10 straddles the second and third fields written by record.
		put(bumperDisplay + 9, bumpers[0]);
		record(3, 30, 170, 6, 500, targetDisplay);
		record(3, 85, 165, 6, 500, targetDisplay);
		record(3, 140, 160, 6, 500, targetDisplay);
		// The header holds the offset of stageDisplay (206) at byte 0 and the offset of lost (194)
		// at byte 2.
		put(0, stageDisplay);
		put(2, lost);
		// The records end at offset 352, so this byte lies in the otherwise empty part of the
		// table.
		table[2766] = 1;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// One sprite name, written as a length byte followed by its ASCII bytes, then the table
		// length (3400) and the table itself.
		out.writeByte(1);
		out.writeByte("lost.ajo".length());
		out.writeBytes("lost.ajo");
		out.writeInt(table.length);
		out.write(table);
		return bytes.toByteArray();
	}
}
