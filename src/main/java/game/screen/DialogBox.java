package game.screen;

import javax.microedition.lcdui.Graphics;

/**
 * The modal overlay of the canvas. Each call blocks the game loop's thread, repaints the canvas
 * with the box over it and takes its keys from GameCanvas.textInput until it is answered.
 */
public final class DialogBox {
	String message;
	String title;
	private BitmapFont font;
	int hints;
	private boolean editing;
	private StringBuffer typed;

	private DialogBox(String message, String title, BitmapFont font, int hints) {
		this.message = message;
		this.title = title;
		this.font = font;
		this.hints = hints;
	}

	/**
	 * Type 1 asks yes or no, type 0 tells. Gives 1 for yes or ok (left soft key, fire, '5'), 2 for
	 * no or back (right soft key, clear).
	 */
	public static int show(int type, int icon, char[] message, char[] title, BitmapFont font, GameCanvas canvas, int hints) {
		// Gives 0 when GameCanvas.running turns false before an answer.
		DialogBox box = new DialogBox(new String(message), new String(title), font, hints);
		DialogBox previous = box.open(canvas);
		int answer = 0;
		while(answer == 0 && GameCanvas.running) {
			char key = box.nextKey(canvas);
			// '5' is the digit key. Code 5 (up) does not answer.
			if(key == 0 || key == 2 || key == '5') {
				answer = 1;
			} else if(key == 1 || key == 9) {
				answer = 2;
			}
		}
		// Puts back the overlay that was shown before, so one box can open over another.
		canvas.overlay = previous;
		return answer;
	}

	/**
	 * Shows the message until the worker thread ends.
	 */
	public static void showProgress(char[] message, BitmapFont font, Thread worker, GameCanvas canvas) throws InterruptedException {
		DialogBox box = new DialogBox(new String(message), "", font, 0);
		DialogBox previous = box.open(canvas);
		// join returns as soon as the worker ends, so the box repaints at most every 40 ms until
		// then.
		while(worker.isAlive()) {
			box.repaint(canvas);
			worker.join(40);
		}
		// Keys pressed during the wait are dropped, so they do not answer the next box.
		GameCanvas.textInput.reset();
		canvas.overlay = previous;
	}

	/**
	 * The text typed by multi-tap on the key map of GameCanvas.textInput: a key pressed again
	 * within a second gives its next letter. Clear deletes a letter, the left soft key or fire
	 * ends, the right soft key cancels and gives "".
	 */
	public static String prompt(String title, BitmapFont font, GameCanvas canvas) {
		DialogBox box = new DialogBox("", title, font, 5);
		box.editing = true;
		box.typed = new StringBuffer();
		DialogBox previous = box.open(canvas);
		char lastKey = 0;
		long lastTime = 0;
		int letter = 0;
		String result = null;
		while(result == null && GameCanvas.running) {
			char key = box.nextKey(canvas);
			long now = System.currentTimeMillis();
			if(key >= '0' && key <= '9') {
				String letters = GameCanvas.textInput.map[key - '0'];
				// A key counts as a repeat only when it is the same key, within one second, and
				// there is a letter to replace. With "abc", three quick presses give a, then b,
				// then c.
				if(key == lastKey && now - lastTime < 1000L && box.typed.length() > 0) {
					letter = (letter + 1) % letters.length();
					box.typed.setCharAt(box.typed.length() - 1, letters.charAt(letter));
				} else {
					letter = 0;
					box.typed.append(letters.charAt(0));
				}
				lastKey = key;
				lastTime = now;
			} else if(key == 9) {
				if(box.typed.length() > 0) {
					box.typed.setLength(box.typed.length() - 1);
				}
				// After a delete, the next digit always starts a new letter.
				lastKey = 0;
			} else if(key == 0 || key == 2) {
				result = box.typed.toString();
			} else if(key == 1) {
				result = "";
			}
		}
		canvas.overlay = previous;
		// Gives "" when the game stops before the text is ended.
		return result == null ? "" : result;
	}

	private DialogBox open(GameCanvas canvas) {
		DialogBox previous = canvas.overlay;
		// Drops keys pressed before the box opened.
		GameCanvas.textInput.reset();
		canvas.overlay = this;
		return previous;
	}

	/**
	 * Repaints until a key is pressed, and gives it; releases are dropped.
	 */
	private char nextKey(GameCanvas canvas) {
		while(GameCanvas.running) {
			repaint(canvas);
			// getKey must come first: it moves a waiting event to pending before eventType is
			// read.
			char key = GameCanvas.textInput.getKey();
			int type = GameCanvas.textInput.eventType;
			// Any event is taken here, a release included, and reset drops the events waiting
			// behind it.
			if(type != -100) {
				GameCanvas.textInput.reset();
			}
			if(type == 0) {
				return key;
			}
			try {
				Thread.sleep(40L);
			} catch(InterruptedException ex) {
				// An interrupt, like the end of the game, counts as the right soft key.
				return 1;
			}
		}
		return 1;
	}

	private void repaint(GameCanvas canvas) {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	public void paint(Graphics g) {
		// The box fills the space between the top image and the bottom one, 8 pixels in from each.
		int top = GameCanvas.displayImage.getHeight() + 8;
		int bottom = ScreenSize.height - GameCanvas.displayInferiorA.getHeight() - 8;
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		g.setColor(0x000000);
		g.fillRect(8, top, ScreenSize.width - 16, bottom - top);
		g.setColor(0x4587A5);
		// drawRect covers width+1 by height+1 pixels, so the smaller sizes keep the border on the
		// filled area.
		g.drawRect(8, top, ScreenSize.width - 17, bottom - top - 1);
		int y = top + 6;
		if(title.length() > 0) {
			font.drawString(g, title, ScreenSize.width / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += font.height + font.spacing + 6;
		}
		// The underscore is the cursor while typing.
		String text = editing ? typed.toString() + "_" : message;
		font.drawTextBox(g, text, 14, y, ScreenSize.width - 28, bottom - 6 - y, Graphics.VCENTER | Graphics.HCENTER);
		GameCanvas.drawButtonHints(g, hints);
	}
}
