package game.screen;

/**
 * Keeps the one pending key event of the canvas and the multi-tap letters of the keys 0-9.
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
	private char releasedKey;
	private boolean releaseWaiting = false;

	public KeyInput(String keyMap) {
		int start = 0;
		for(int i = 0; i < map.length; i++) {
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

	private void store(int keyCode, int type) {
		char code;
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
				return;
			}
		}
		if(type == 1 && eventType == 0) {
			// A release that comes before its press was taken waits behind it.
			releasedKey = code;
			releaseWaiting = true;
			return;
		}
		key = code;
		eventType = type;
	}

	/**
	 * The key of the pending event; once that is taken, a release that waited becomes pending.
	 */
	public char getKey() {
		if(eventType == -100 && releaseWaiting) {
			key = releasedKey;
			eventType = 1;
			releaseWaiting = false;
		}
		return key;
	}

	public void reset() {
		eventType = -100;
		releaseWaiting = false;
	}
}
