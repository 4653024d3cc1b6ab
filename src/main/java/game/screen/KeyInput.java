package game.screen;

/**
 * Keeps the pending key event of the canvas, the events that came behind it, and the multi-tap
 * letters of the keys 0-9.
 * getKey gives digits as '0'-'9' and, for the other keys: 5 up, 6 down, 3 left, 4 right,
 * 2 fire, 0 left soft key, 1 right soft key, 9 clear.
 */
public final class KeyInput {
	/**
	 * 0 press, 1 release, -100 nothing pending.
	 */
	public int eventType = -100;
	/**
	 * The letters of each key 0-9, in multi-tap order.
	 */
	public String[] map = new String[10];
	private char key;
	/**
	 * The events that came while one was pending, in the order they came.
	 */
	private char[] waitingKeys = new char[16];
	private int[] waitingTypes = new int[16];
	private int waiting = 0;

	public KeyInput(String keyMap) {
		int start = 0;
		for(int i = 0; i < map.length; i++) {
			// Entries are separated by '^', in key order 0 to 9.
			int end = keyMap.indexOf('^', start);
			if(end < 0) {
				end = keyMap.length();
			}
			map[i] = keyMap.substring(start, end);
			start = end + 1;
		}
	}

	public void keyPressed(int keyCode) {
		store(keyCode, 0);
	}

	public void keyReleased(int keyCode) {
		store(keyCode, 1);
	}

	private synchronized void store(int keyCode, int type) {
		char code;
		// Digit keys arrive as their character codes.
		if(keyCode >= '0' && keyCode <= '9') {
			code = (char) keyCode;
		} else {
			switch(keyCode) {
			case -1:
				code = 5;
				break;
			case -2:
				code = 6;
				break;
			case -3:
				code = 3;
				break;
			case -4:
				code = 4;
				break;
			case -5:
				code = 2;
				break;
			case -6:
				code = 0;
				break;
			case -7:
				code = 1;
				break;
			case -8:
				code = 9;
				break;
			default:
				// Any other key code is ignored.
				return;
			}
		}
		// An event goes straight to pending only when nothing waits, so the order of arrival is
		// kept.
		if(eventType == -100 && waiting == 0) {
			key = code;
			eventType = type;
		} else if(waiting < waitingKeys.length) {
			waitingKeys[waiting] = code;
			waitingTypes[waiting++] = type;
		}
	}

	/**
	 * The key of the pending event; once that is taken, the first event that waited becomes pending.
	 */
	public synchronized char getKey() {
		if(eventType == -100 && waiting > 0) {
			key = waitingKeys[0];
			eventType = waitingTypes[0];
			waiting--;
			System.arraycopy(waitingKeys, 1, waitingKeys, 0, waiting);
			System.arraycopy(waitingTypes, 1, waitingTypes, 0, waiting);
		}
		// With nothing pending, this is the key of the last event taken.
		return key;
	}

	/**
	 * Drops the pending event and every waiting one.
	 */
	public synchronized void reset() {
		eventType = -100;
		waiting = 0;
	}
}
