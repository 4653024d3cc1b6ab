/*
 * Runs a pinball table screen. update() runs init() once while needsInit is set, then advances by
 * state: 0 scrolls down the table art and then switches to 1; 1 runs the level, motion and
 * game-over checks; 2 holds tilt at zero until no type-28 record is selected. render() draws the
 * background, level and sprites below the display band, then the HUD inside it. scaleX and scaleY
 * turn 16.16 world coordinates into screen pixels using zoomX/zoomY and either scrollOffset or a
 * camera that follows GameSettings.tiltPos. All state is static and shared with Level,
 * GameSettings and GameCanvas.
 */
package game.screen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pinball.PMIDlet;

public final class GameLogic {

    /**
     * update() acts on 0, 1 and 2 only; scaleY returns 0 for any other value.
     */
    public static int state = 0;
    /**
     * 0 while the art scrolls, 1 while waiting to start play.
     */
    public static int scrollPhase = 0;
    public static GameSettings motion = new GameSettings();
    public static Vector sprites = new Vector();
    /**
     * Total number of balls allowed per game (starting count).
     */
    public static int maxBalls = 4;
    public static int bonusLimit = 9000;
    /**
     * Bonus gathered by the ball in play, paid into the score when it drains.
     */
    public static int bonus = 0;
    public static int multiplier = 1;
    public static long frameDelay = 60L;
    /**
     * Current player score; reset each new game.
     */
    public static int score = 0;
    public static int maxScore = 99999;
    /**
     * Balls remaining for the current player.
     */
    public static int balls = maxBalls;

    /**
     * Background layer for the scrolling table art.
     */
    public static Image background;
    /**
     * 16.16 pixel offset that grows by half a pixel per tick in state 0; scaleY subtracts it after
     * shifting it to 24.8.
     */
    public static int scrollOffset = 0;
    public static boolean needsInit = true;
    /**
     * -1 means nothing is selected; otherwise it is a byte offset into Level.objects, with the
     * record type at offset +2.
     */
    public static int selected = -1;
    public static int lastSelected = -1;

    /**
     * Horizontal scroll state (16.16 fixed point) for the top HUD line when it does not fit.
     */
    public static int textTopScroll;
    /**
     * Horizontal scroll state (16.16 fixed point) for the bottom HUD line when it does not fit.
     */
    public static int textBottomScroll;
    public static boolean fromSave;
    /**
     * Although named zoom, scaleX and scaleY subtract these shifted left by 16, so they move the
     * view by that many world units; 1000 is the rest position and updateZoom keeps them within
     * 950 to 1050.
     */
    public static int zoomX = 1000;
    public static int zoomY = 1000;
    /**
     * Set when init finishes clearing it, and set again by checkTilt after three quick taps;
     * checkTilt ignores taps while it is true.
     */
    public static boolean inactive = true;

    public static boolean debugFlag = false;

    /**
     * Equals width - 6 and height - 8, the anchor for the small triangle drawn last in render.
     */
    public static final int originX = ScreenSize.width - 7 + 1;
    public static final int originY = ScreenSize.height - 7 - 1;

    public static byte tileSizeBig = 60;
    /**
     * Computed once at class load, giving 69, 36 and 36; changing tileSizeBig later does not
     * update them.
     */
    public static byte tileSizeWide = (byte) (tileSizeBig + 9);
    public static byte tileSizeSmall = (byte) (tileSizeBig - 24);
    public static byte tileSizeAlt = (byte) (tileSizeBig - 24);

    /**
     * Cooldown timers, decremented by 40 each tick.
     */
    public static int cooldownA = 0;
    public static int cooldownB = 0;

    /**
     * The lower clip keeps level and sprite drawing out of the display band, and the clip must be
     * reset to the full screen before drawHud or the HUD would be cut away.
     */
    public static void render(Graphics g) {
        drawBackground(g);
        g.setClip(0, GameCanvas.displayImage.getHeight(), ScreenSize.width, ScreenSize.height - GameCanvas.displayImage.getHeight());
        Level.render(g);
        GameSettings.drawSprites(g);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        drawHud(g);
        g.setColor(0x4587A5);
        // Row i is i pixels wide and sits i rows above originY+7, so the rows
        // widen upward into a triangle.
        for (int i = 0; i < 7; i++) {
            // For i = 0 the width is zero, so only six rows show; i = 6 starts at originX and
            // spans 6 pixels at originY + 1.
            g.fillRect(originX + (7 - i) / 2, originY + 7 - i, i, 1);
        }

    }

    private static void drawBackground(Graphics g) {
        g.setClip(0, GameCanvas.displayImage.getHeight(), ScreenSize.width, ScreenSize.height - GameCanvas.displayImage.getHeight());
        // 65536000 is 1000 << 16, so at rest zoom scaleX gives 0 and the art's top-left follows
        // only the shake and the scroll; anchor 20 is TOP | LEFT.
        g.drawImage(background, scaleX(65536000), scaleY(65536000), 20);
    }

    private static void drawHud(Graphics g) {
        int textBottomX = 0;
        int textBottomY = 0;
        int counterY = 0;
        int textBottomWidth = 0;
        int textRightEnd = 0;
        int textBottomEnd = 0;
        String textBottom = null;
        String counterText = null;
        int textTopLeftBorder = 0;
        g.drawImage(GameCanvas.displayImage, 0, 0, 20);
        String textTop;
        // With nothing selected the HUD shows the first text, the score and the ball count as the
        // counter.
        if (selected == -1) {
            textTop = GameCanvas.texts[0];
            textBottom = score + " PTS";
            counterText = balls + "";
        } else if (Level.objects[selected + 2] == 26) {
            byte textIndexOffset = Level.objects[selected + 16];
            textTop = GameCanvas.texts[GameCanvas.tableTextStart + Level.objects[selected + 6] + textIndexOffset];
        } else {
            if (Level.objects[selected + 2] == 28) {
                int spriteIndex = Level.objects[selected + 6];
                int animation = Level.objects[selected + 7];
                // A type-28 record draws its sprite animation centred at the top of the screen and
                // returns early, so no HUD text is drawn that frame.
                int animationTime = ((Sprite) sprites.elementAt(spriteIndex)).frames[animation] * 10 - Level.readShort(Level.objects, selected + 10);
                ((Sprite) sprites.elementAt(spriteIndex)).draw(g, animation, animationTime, ScreenSize.width / 2, 0, (byte) 0, true);
                return;
            }
            // In the +6 and +7 bytes, -2 shows maxScore, -1 shows score, and anything else indexes
            // the text table after tableTextStart.
            switch (Level.objects[selected + 6]) {
            case -2:
                textTop = maxScore + "";
                break;
            case -1:
                textTop = score + "";
                break;
            default:
                textTop = GameCanvas.texts[GameCanvas.tableTextStart + Level.objects[selected + 6]];
                break;
            }
            switch (Level.objects[selected + 7]) {
            case -2:
                textBottom = maxScore + "";
                break;
            case -1:
                textBottom = score + "";
                break;
            default:
                textBottom = GameCanvas.texts[GameCanvas.tableTextStart + Level.objects[selected + 7]];
                break;
            }
            // Only value 1 makes a counter: the short at +9 is the offset of another record, whose
            // +4 byte is shown.
            switch (Level.objects[selected + 8]) {
            case 1:
                int recordIndex = Level.readShort(Level.objects, selected + 9);
                counterText = Level.objects[recordIndex + 4] + "";
                break;
            }
        }
        if (counterText != null) {
            // The counter's width plus 4 pixels becomes the left border, and both text lines
            // centre and scroll in the area right of it.
            textTopLeftBorder = GameCanvas.lcdFont1.measure(counterText.toCharArray()) + 4;
            counterY = GameCanvas.displayImage.getHeight() / 2 - GameCanvas.lcdFont1.height / 2;
        }
        int textTopWidth;
        int textTopX;
        int textTopY;
        // One line is centred vertically in lcdFont1; two lines use lcdFont2, placed 6 pixels from
        // the top and from the bottom of the display band.
        if (textBottom == null) {
            textTopWidth = GameCanvas.lcdFont1.measure(textTop.toCharArray());
            textTopX = ScreenSize.width / 2 - textTopWidth / 2;
            textTopY = GameCanvas.displayImage.getHeight() / 2 - GameCanvas.lcdFont1.height / 2;
        } else {
            textTopWidth = GameCanvas.lcdFont2.measure(textTop.toCharArray());
            textBottomWidth = GameCanvas.lcdFont2.measure(textBottom.toCharArray());
            // Example: width 240, border 10, text 100 wide gives 10 + 115 - 50 = 75.
            textTopX = textTopLeftBorder + (ScreenSize.width - textTopLeftBorder) / 2 - textTopWidth / 2;
            textBottomX = textTopLeftBorder + (ScreenSize.width - textTopLeftBorder) / 2 - textBottomWidth / 2;
            textTopY = 6;
            textBottomY = GameCanvas.displayImage.getHeight() - 6 - GameCanvas.lcdFont2.height;
        }
        // Text wider than the free area scrolls left and is repeated after a 15 pixel gap
        if (textTopWidth > ScreenSize.width - textTopLeftBorder) {
            // textTopScroll is 16.16 and loses one pixel per frame. The text restarts at the border
            // once its right end is 15 pixels past it.
            textTopX = textTopLeftBorder + (textTopScroll >> 16);
            // The step is applied per drawHud call, so scroll speed follows the render rate.
            textTopScroll -= 65536;
            // Example: border 10 and width 300 restart the text once the offset reaches -315
            // pixels.
            if (textTopX + textTopWidth <= textTopLeftBorder - 15) {
                textTopScroll = 0;
                textTopX = textTopLeftBorder;
            }
            // textRightEnd stays 0 until the text's right end is on screen, and 0 is read later as
            // "no second copy".
            if (textTopX + textTopWidth <= ScreenSize.width) {
                textRightEnd = textTopX + textTopWidth + 15;
            }
        }
        // textBottomWidth is still 0 when there is no bottom line, so this branch never runs then.
        if (textBottomWidth > ScreenSize.width - textTopLeftBorder) {
            textBottomX = textTopLeftBorder + (textBottomScroll >> 16);
            textBottomScroll -= 65536;
            if (textBottomX + textBottomWidth <= textTopLeftBorder - 15) {
                textBottomScroll = 0;
                textBottomX = textTopLeftBorder;
            }
            if (textBottomX + textBottomWidth <= ScreenSize.width) {
                textBottomEnd = textBottomX + textBottomWidth + 15;
            }
        }
        if (counterText != null) {
            GameCanvas.lcdFont1.drawString(g, counterText, 2, counterY, 20);
        }
        // Keeps scrolling text from drawing over the counter to the left of the border.
        g.setClip(textTopLeftBorder, 0, ScreenSize.width - textTopLeftBorder, ScreenSize.height);
        if (textBottom == null) {
            GameCanvas.lcdFont1.drawString(g, textTop, textTopX, textTopY, 20);
            if (textRightEnd != 0) {
                GameCanvas.lcdFont1.drawString(g, textTop, textRightEnd, textTopY, 20);
            }
        } else {
            GameCanvas.lcdFont2.drawString(g, textTop, textTopX, textTopY, 20);
            GameCanvas.lcdFont2.drawString(g, textBottom, textBottomX, textBottomY, 20);
            if (textRightEnd != 0) {
                GameCanvas.lcdFont2.drawString(g, textTop, textRightEnd, textTopY, 20);
            }
            if (textBottomEnd != 0) {
                GameCanvas.lcdFont2.drawString(g, textBottom, textBottomEnd, textBottomY, 20);
            }
        }
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
    }

    /**
     * Loads the table over 18 progress steps, then clears the per-game flags and starts in state
     * 0.
     */
    private static void init() {

        GameCanvas.loading = true;
        GameCanvas.progressMax = 18;
        GameCanvas.progress = 0;
        GameCanvas.refreshProgress(false);

        // A non-zero dataLength means level data is already in memory, so only the sprites are
        // reloaded and the level, pause and tilt resets are skipped; update() sets dataLength to 0
        // at game over so the next init reloads everything.
        fromSave = Level.dataLength != 0;
        loadData("pdata.dat", fromSave);
        GameCanvas.refreshProgress(false);

        if (background == null) {
            background = ResourceLoader.getInstance().loadImage("pinball.png");
        }
        GameCanvas.refreshProgress(false);

        GameCanvas.refreshProgress(false);
        // Each offset is seeded from GameSettings.randomInt(800); updateBackground then advances
        // it by 40 and wraps it above 800.
        for (int i = 0; i < Level.scrollOffsets.length; i++) {
            Level.scrollOffsets[i] = GameSettings.randomInt(800);
        }
        if (!fromSave) {
            Level.setPaused(false);
        }
        if (!fromSave) {
            Level.reset();
        }

        GameCanvas.refreshProgress(false);
        if (!fromSave) {
            GameSettings.resetTilt();
        }
        GameCanvas.refreshProgress(false);

        GameCanvas.lastFrameTime = System.currentTimeMillis();
        GameCanvas.accumulator = 40;


        // Cleared only after loading is done, so update() does not call init again.
        needsInit = false;
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        GameCanvas.loading = false;
        Level.soundOn = false;
        Level.started = false;
        Level.lastTick = 0L;
        Level.timer = 0L;
        inactive = false;
        GameCanvas.textInput.reset();
        GameCanvas.pulseCount = 1;
        // Starting in state 0 runs the table scroll before play.
        state = 0;
    }


    public static void update() {
        if (needsInit) {
            init();
        }

        switch (state) {
        case 0:
            updateZoom();
            updateBackground();
            Level.tick();
            break;
        case 1:
            updateZoom();
            Level.step();
            Level.tick();
            motion.update();
            // Game over waits while a type-28 record is selected, the same case state 2 waits on.
            // dataLength is zeroed so the next init reloads the level, and score is cleared only
            // after saveGame and the menu switch have run.
            if (balls == 0 && (selected == -1 || Level.objects[selected + 2] != 28)) {
                state = 0;
                GameCanvas.gameState = 1;
                GameCanvas.screenId = 0;
                Level.dataLength = 0;
                balls = maxBalls;
                GameCanvas.saveGame();
                GameCanvas.syncAll();
                PMIDlet.canvas.setScreen((byte) 0, (byte) 1);
                PMIDlet.canvas.startMenuFlow();
                score = 0;
            }
            // When this byte of the level data is non-zero and nothing is selected, the level is
            // paused and reset and bonusIndex advances.
            if (Level.objects[3365] != 0 && selected == -1) {
                Level.setPaused(true);
                Level.reset();
                GameCanvas.bonusIndex++;
            }
            // Moves zoomY back one unit per tick, on top of the easing in updateZoom.
            if (zoomY > 1000) {
                zoomY--;
            } else if (zoomY < 1000) {
                zoomY++;
            }
            break;
        case 2:
            updateZoom();
            Level.tick();
            // Tilt is held at zero for every tick spent in state 2.
            GameSettings.tiltY = 0;
            GameSettings.tiltX = 0;
            if (selected == -1 || Level.objects[selected + 2] != 28) {
                state = 1;
            }
            break;
        default:
            break;
        }
    }


    public static void release() {
        GameCanvas.releaseLicenseImages();
        PMIDlet.canvas.setScreen((byte) 7, (byte) 1);
        GameCanvas.gameState = 1;
        Level.timer = 0L;
    }

    /**
     * Reads one count byte, then for each sprite a length byte and that many one-byte characters
     * naming its file, then an int length and that many bytes of level data. Sprites are always
     * rebuilt, and resume stops before the level data so Level.objects is kept. Any exception is
     * only printed, so the caller goes on with whatever was loaded before it.
     */
    private static void loadData(String dataFileName, boolean resume) {
        try {
            int counter = 2;
            byte[] fileByteArray = ResourceLoader.getInstance().loadData(dataFileName);
            ByteArrayInputStream bais = new ByteArrayInputStream(fileByteArray);
            DataInputStream dis = new DataInputStream(bais);
            sprites.removeAllElements();
            int spriteCount = dis.read();
            for (int i = 0; i < spriteCount; i++) {
                int spriteNameByteArrayLength = dis.read();
                String spriteFileName = "";
                for (int j = 0; j < spriteNameByteArrayLength; j++) {
                    char currentFileNameCharacter = (char) dis.read();
                    spriteFileName = spriteFileName + currentFileNameCharacter;
                }
                sprites.addElement(new Sprite(ResourceLoader.getInstance().loadData(spriteFileName)));
                // counter starts at 2, so refreshProgress(true) fires on the 2nd sprite and then
                // every 4th (6th, 10th, ...).
                if (counter == 3) {
                    GameCanvas.refreshProgress(true);
                    counter = 0;
                } else {
                    GameCanvas.refreshProgress(false);
                    counter++;
                }
            }
            if (resume) {
                dis.close();
                bais.close();
                return;
            }
            // The tile cache, tile map and objects are dropped before the new array is made.
            Level.tileCache = null;
            Level.tileMap = null;
            Level.objects = null;
            Level.dataLength = dis.readInt();
            Level.objects = new byte[Level.dataLength];
            dis.read(Level.objects, 0, Level.dataLength);
            dis.close();
            bais.close();
            return;
        } catch (Exception e) {
            System.out.println("Could not load file!");
            e.printStackTrace();
            return;
        }
    }

    /**
     * The world offset from zoomX is shifted to 24.8, scaled by 240/174, and its fraction dropped.
     * Example: 1100 << 16 at zoomX 1000 gives 25600, then 6144000, then 35310, then 137 pixels.
     */
    public static int scaleX(int coordinate) {
        coordinate = coordinate - (zoomX << 16) >> 8;
        coordinate = coordinate * 240;
        coordinate = coordinate / 174;
        return coordinate >> 8;
    }

    /**
     * The vertical scale is 407/295. State 0 subtracts the scroll offset, while states 1 and 2
     * place the art so that tiltPos sits at mid-screen.
     */
    public static int scaleY(int coordinate) {
        switch (state) {
        case 0:
            coordinate = coordinate - (zoomY << 16) >> 8;
            coordinate = coordinate * 407;
            coordinate = coordinate / 295;
            coordinate -= scrollOffset >> 8;
            return coordinate >> 8;
        case 1:
        case 2:
            int backgroundPosY = ScreenSize.height / 2 - ((GameSettings.tiltPos >> 16) - zoomY) * 407 / 295;
            // Clamped so the art's top never drops below the display band and its bottom never
            // rises above the screen bottom.
            if (backgroundPosY > GameCanvas.displayImage.getHeight()) {
                backgroundPosY = GameCanvas.displayImage.getHeight();
            }
            if (backgroundPosY < -background.getHeight() + ScreenSize.height) {
                backgroundPosY = -background.getHeight() + ScreenSize.height;
            }
            coordinate = coordinate - (zoomY << 16) >> 8;
            coordinate = coordinate * 407;
            coordinate = coordinate / 295;
            coordinate >>= 8;
            coordinate += backgroundPosY;
            return coordinate;
        default:
            return 0;
        }
    }

    private static void updateBackground() {
        for (int i = 0; i < Level.scrollOffsets.length; i++) {
            Level.scrollOffsets[i] += 40;
            if (Level.scrollOffsets[i] > 800) {
                Level.scrollOffsets[i] = 0;
            }
        }
        switch (scrollPhase) {
        case 0:
            // Sound 30003 plays only on the first scroll tick, while scrollOffset is still 0.
            if (scrollOffset == 0) {
                Level.playSound(30003);
                Level.flush();
            }
            scrollOffset += 32768;
            // Example: art 600 high on a 320 screen needs offset 281 pixels, which takes 562 ticks
            // at half a pixel each.
            if (scrollOffset >> 16 > background.getHeight() - ScreenSize.height) {
                scrollPhase = 1;
            }
            break;
        case 1:
            // A resumed game waits here until tilt is active; a new game starts play on the next
            // tick.
            if (fromSave && !GameSettings.tiltActive) {
                break;
            }
            state = 1;
            scrollPhase = 0;
            scrollOffset = 0;
            Level.playSound(30004);
            Level.flush();
            break;
        }
    }

    /**
     * Keys 0 to 3 start cooldownB at 100 and cooldownA at 1000; any other key returns before
     * either. Neither timer restarts while it is still above zero.
     */
    public static void onButton(int keyCode) {
        switch (keyCode) {
        case 0:
        case 1:
        case 2:
        case 3:
            startCooldownB();
            break;
        default:
            return;
        }
        startCooldownA(25 * 40);
    }

    /**
     * cooldownA from 1000 reaches 0 in 25 ticks, and cooldownB from 100 stops at -20 after 3; a
     * value at or below zero counts as idle.
     */
    public static void tickTimers() {
        if (cooldownA > 0) {
            cooldownA -= 40;
        }
        if (cooldownB > 0) {
            cooldownB -= 40;
        }
    }

    private static void startCooldownA(int count) {
        if (cooldownA > 0) {
            return;
        }
        cooldownA = count;
    }

    private static void startCooldownB() {
        if (cooldownB > 0) {
            return;
        }
        cooldownB = 100;
    }

    /**
     * 200 ms after the last touch, tilt is pulled back by 8 and 3 units in 16.16 and lastTouch is
     * cleared. While a touch is live, both zoom values are jittered and clamped to 950 to 1050,
     * then each tick eases them toward 1000 by 5.
     */
    private static void updateZoom() {
        if (GameSettings.lastTouch != 0L && System.currentTimeMillis() - GameSettings.lastTouch > 200L) {
            long tiltValue = GameSettings.tiltX;
            long tiltValueY = GameSettings.tiltY;
            GameSettings.tiltX -= 8 * 65536;
            GameSettings.tiltY -= 3 * 65536;
            // A negative product means the subtraction crossed zero, so the value stops at 0
            // instead of changing sign.
            if (tiltValue * GameSettings.tiltX < 0L) {
                GameSettings.tiltX = 0;
            }
            if (tiltValueY * GameSettings.tiltY < 0L) {
                GameSettings.tiltY = 0;
            }
            GameSettings.lastTouch = 0L;
        }
        if (GameSettings.lastTouch != 0L) {
            zoomY += GameSettings.randomInt(18);
            if (zoomY > 1050) {
                zoomY = 1050;
            }
            if (zoomY < 950) {
                zoomY = 950;
            }
            zoomX += GameSettings.randomInt(18);
            if (zoomX > 1050) {
                zoomX = 1050;
            }
            if (zoomX < 950) {
                zoomX = 950;
            }
        }
        if (!Level.zoomHeld && zoomY != 1000) {
            // Example: 1012 becomes 1007, then 1002, then snaps to 1000; easing pauses while
            // Level.zoomHeld is set.
            zoomY = zoomY > 1005 ? zoomY - 5 : zoomY < 995 ? zoomY + 5 : 1000;
        }
        if (zoomX != 1000) {
            zoomX = zoomX > 1005 ? zoomX - 5 : zoomX < 995 ? zoomX + 5 : 1000;
        }
    }

    /**
     * A tap adds to the tilt and sets lastTouch so updateZoom jitters the view. Slots older than 7
     * seconds are freed, and the tap takes the first free slot, or is not recorded when all are
     * full. Three or more live taps play a sound, set inactive and clear every slot.
     */
    public static void checkTilt() {
        int recentTaps = 0;
        boolean tapRecorded = false;
        if (GameSettings.tiltSum >> 16 > 1160) {
            return;
        }
        if (inactive) {
            return;
        }
        GameSettings.tiltX += 3 * 65536;
        GameSettings.tiltY += 2 * 65536;
        GameSettings.lastTouch = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        for (int i = 0; i < GameSettings.tapTimes.length; i++) {
            if (now - GameSettings.tapTimes[i] > 7 * 1000L) {
                GameSettings.tapTimes[i] = 0;
            }
            if (!tapRecorded && GameSettings.tapTimes[i] == 0) {
                GameSettings.tapTimes[i] = now;
                tapRecorded = true;
            }
        }
        for (int i = 0; i < GameSettings.tapTimes.length; i++) {
            if (GameSettings.tapTimes[i] != 0L) {
                recentTaps++;
            }
        }
        if (recentTaps >= 3) {
            Level.playSound(30002);
            Level.flush();
            inactive = true;

            for (int i = 0; i < GameSettings.tapTimes.length; i++) {
                GameSettings.tapTimes[i] = 0L;
            }
        }
    }
}
