package game.screen;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The ball and the nudge. Positions and speeds are 16.16 in the coordinates of
 * GameLogic.scaleX and scaleY; speeds are per update.
 */
public final class GameSettings {
	public static Image ballImage;
	/**
	 * 0 waiting in the launch lane, 1 in play.
	 */
	public static int ballState = 0;
	public static int ballX;
	public static int ballY;
	public static int ballSpeedX;
	public static int ballSpeedY;
	/**
	 * Below zero the ball save is on; it counts up by 40 each update.
	 */
	public static int ballTimer = 0;
	public static boolean launchPressed = false;
	public static int tiltX = 0;
	public static int tiltY = 0;
	/**
	 * The nudge given during this ball; checkTilt takes no more taps past 1160.
	 */
	public static int tiltSum = 0;
	/**
	 * The y that the view follows.
	 */
	public static int tiltPos = 0;
	/**
	 * Set once the ball is launched: a resumed game then plays on after its scroll.
	 */
	public static boolean tiltActive = false;
	public static long lastTouch = 0L;
	public static long[] tapTimes = new long[3];
	/**
	 * 13107 in 16.16 is about 0.2 table units per update.
	 */
	public static final int gravity = 13107;
	/**
	 * 14 table units per update, in each axis.
	 */
	public static final int maxSpeed = 14 << 16;
	private static Random random = new Random();

	/**
	 * One play update: the launch from the lane, gravity, the nudge, the move, and the drain.
	 */
	public void update() {
		if(ballState == 0) {
			Level.placeInLane();
			if(launchPressed) {
				ballState = 1;
				// The shift applies to the negated speed, giving (-speed) << 16. Up is negative y.
				ballSpeedY = -Level.launch(10) << 16;
				// The ball save lasts 5000/40 = 125 updates.
				ballTimer = -5000;
				tiltActive = true;
				Level.started = true;
				Level.setPaused(false);
				Level.playSound(30008);
			}
			return;
		}
		ballSpeedY += gravity;
		if(tiltX != 0 || tiltY != 0) {
			// randomInt(2) is -1, 0 or 1, so a quarter of tiltX is added sideways in a random
			// direction, or none.
			ballSpeedX += randomInt(2) * tiltX >> 2;
			ballSpeedY -= tiltY >> 1;
			tiltSum += tiltX;
		}
		ballSpeedX = ballSpeedX > maxSpeed ? maxSpeed : ballSpeedX < -maxSpeed ? -maxSpeed : ballSpeedX;
		ballSpeedY = ballSpeedY > maxSpeed ? maxSpeed : ballSpeedY < -maxSpeed ? -maxSpeed : ballSpeedY;
		ballX += ballSpeedX;
		ballY += ballSpeedY;
		tiltPos = ballY;
		if(ballTimer < 0) {
			ballTimer += 40;
		}
		// A ball that falls back down the launch lane waits there to be launched again.
		if(ballY >= 1000 + Level.launch(8) << 16 && ballX > 1000 + Level.launch(6) - 7 << 16) {
			ballState = 0;
			Level.placeInLane();
		}
		if(ballY > Level.drainY()) {
			ballState = 0;
			tiltSum = 0;
			Level.placeInLane();
			Level.playSound(30007);
			// Under ball save, a drained ball goes back to the lane with no ball, bonus or
			// multiplier lost.
			if(ballTimer < 0) {
				return;
			}
			tiltActive = false;
			GameLogic.score += GameLogic.bonus;
			GameLogic.bonus = 0;
			GameLogic.multiplier = 1;
			GameLogic.balls--;
			// The ball-lost display, taken from offset 2 of the header.
			Level.show(Level.readShort(Level.objects, 2));
		}
	}

	public static void drawSprites(Graphics g) {
		g.drawImage(ballImage, GameLogic.scaleX(ballX), GameLogic.scaleY(ballY), Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * A random value whose size is below n, either side of zero.
	 */
	public static int randomInt(int n) {
		// The remainder keeps the sign of nextInt, so the result lies between -(n-1) and n-1.
		return random.nextInt() % n;
	}

	public static void resetTilt() {
		tiltX = 0;
		tiltY = 0;
		tiltSum = 0;
		lastTouch = 0L;
		tiltActive = false;
		for(int i = 0; i < tapTimes.length; i++) {
			tapTimes[i] = 0L;
		}
	}
}
