import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game loop and the phone's keys. GameMidlet runs the canvas as a thread: each frame runs
 * updateLogic and paints through render, at the rate setFrameRate gives. Keys become the masks
 * the game tests: 1 up, 2 down, 4 left, 8 right, 0x10 key 0, keys 1 to 9 0x20 to 0x2000, * 0x4000,
 * # 0x8000, 0x10000 left soft key, 0x20000 right soft key and 0x100000 fire (centre key or 5).
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    public static MIDlet midlet;
    public static String playerName;
    /**
     * Story progress: scene opcode 24 advances it, and subMapOverrides[currentScene] holds the
     * (mapId, subMapId) pairs that getSubMapOverride applies.
     */
    public static int currentScene;
    public static byte[][] subMapOverrides;
    /**
     * 1 while the game loop runs; GameView's respawn countdowns tick only then.
     */
    public static int gameState;
    public static int frameTick;
    /**
     * Set while the canvas is hidden; updateLogic does nothing then.
     */
    public static boolean halted;
    /**
     * The left soft key opens the menu when set; otherwise the two soft keys swap.
     */
    public static boolean leftHanded;
    public static int loadUnits = 11;

    // The canvas whose loop runs; release() clears it to end the loop.
    private static BaseCanvas running;
    // Keys down now, keys pressed since the running frame began, and keys pressed in that frame.
    private static int heldKeys;
    private static int latchedKeys;
    private static int pressedKeys;
    private int frameDelay = 100;
    private static boolean exited;

    public BaseCanvas(GameMidlet midlet) {
        BaseCanvas.midlet = midlet;
    }

    /**
     * Runs once when the loop has ended.
     */
    public abstract void update();

    public abstract void updateLogic();

    public abstract void render(Graphics g);

    public abstract void drawLoadingIcon(Graphics g);

    /**
     * Called by GameView before and after each map load.
     */
    public abstract void hideMessage();

    public abstract void resetActorAnimation();

    public final void setFrameRate(int framesPerSecond) {
        frameDelay = 1000 / framesPerSecond;
    }

    public final void run() {
        running = this;
        gameState = 1;
        while (running == this) {
            long start = System.currentTimeMillis();
            tick();
            long rest = frameDelay - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
        gameState = 0;
        update();
    }

    /**
     * One frame: the keys pressed since the last frame become this frame's presses.
     */
    final void tick() {
        synchronized (BaseCanvas.class) {
            pressedKeys = latchedKeys;
            latchedKeys = 0;
        }
        updateLogic();
        // Once exitGame has ended the MIDlet its display is gone, and a repaint would wait for
        // it forever.
        if (!exited) {
            repaint();
            serviceRepaints();
        }
        frameTick++;
    }

    public final void paint(Graphics g) {
        render(g);
    }

    protected void hideNotify() {
        halted = true;
    }

    protected void showNotify() {
        halted = false;
    }

    protected final void keyPressed(int keyCode) {
        int mask = keyMask(keyCode);
        synchronized (BaseCanvas.class) {
            heldKeys |= mask;
            latchedKeys |= mask;
        }
    }

    protected final void keyReleased(int keyCode) {
        int mask = keyMask(keyCode);
        synchronized (BaseCanvas.class) {
            heldKeys &= ~mask;
        }
    }

    private int keyMask(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            int mask = keyCode == KEY_NUM0 ? 0x10 : 0x20 << (keyCode - KEY_NUM1);
            return keyCode == KEY_NUM5 ? mask | 0x100000 : mask;
        }
        if (keyCode == KEY_STAR) {
            return 0x4000;
        }
        if (keyCode == KEY_POUND) {
            return 0x8000;
        }
        // -6 and -7 are the left and right soft keys.
        if (keyCode == -6 || keyCode == -7) {
            return (keyCode == -6) == leftHanded ? 0x10000 : 0x20000;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 0x100000;
            default:
                return 0;
        }
    }

    /**
     * True while a key of the mask is down, and in the frame in which it was pressed.
     */
    public static boolean isHeld(int mask) {
        return ((heldKeys | pressedKeys) & mask) != 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /**
     * Fire or the left soft key, which the soft-key bar labels 确定.
     */
    public static boolean isConfirmPressed() {
        return isKeyPressed(0x100000 | 0x10000);
    }

    public static boolean isBackPressed() {
        return isKeyPressed(0x20000);
    }

    public static boolean isAnyKeyPressed() {
        return pressedKeys != 0;
    }

    public static void clearKeys() {
        pressedKeys = 0;
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, TileGrid.screenWidth, TileGrid.screenHeight);
    }

    /**
     * transform takes Sprite's TRANS_ values. TileGrid.hasDirectGraphics marks a Nokia DirectGraphics, which
     * this build does not use, so every region goes through MIDP's own drawRegion.
     */
    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public void drawFrame(Graphics g, int x, int y, int width, int height) {
        RandomUtil.drawPanel(g, x, y, width, height);
    }

    public void drawTextAt(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /**
     * The sub-map that the current story step sets for mapId, or -1 for none.
     */
    public static byte getSubMapOverride(byte mapId) {
        byte[] pairs = subMapOverrides[currentScene];
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i] == mapId) {
                return pairs[i + 1];
            }
        }
        return -1;
    }

    /**
     * Record 1 of the named record store holds the data.
     */
    public static void saveRecord(byte[] data, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when the record store does not exist or holds no record.
     */
    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ends the game loop; the loop's last act is update().
     */
    public static void release() {
        running = null;
    }

    public static void exitGame() {
        exited = true;
        ((GameMidlet) midlet).destroyApp(true);
        midlet.notifyDestroyed();
    }
}
