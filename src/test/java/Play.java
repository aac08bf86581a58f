import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game behind the licence gate inside MicroEmulator's headless mode and plays it a
 * frame at a time: GameView's statics are set as its splash leaves them, then
 * GameMidlet.startGame() runs, the call the gate makes.
 */
public final class Play extends GameMidlet {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameScreen game;
    private static Image screen;

    public void startApp() {
        try {
            set("midlet", this);
            set("startedFlag", Integer.valueOf(1));
            set("elapsedTime", Long.valueOf(2048));
            String[] info = (String[]) get("infoStrings");
            for (int i = 0; i < info.length; i++) {
                info[i] = "0";
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        startGame();
    }

    private static Field field(String name) throws Exception {
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    /**
     * Starts the game, lets its own loop run the first frame, then stops the loop so that the
     * test runs each frame itself.
     */
    static GameScreen start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "Play"});
        long end = System.currentTimeMillis() + 10000;
        while ((GameMidlet.canvas == null || GameScreen.currentState != 0) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        game = GameMidlet.canvas;
        BaseCanvas.release();
        GameMidlet.gameThread.join();
        return game;
    }

    /**
     * From the start to the first frame of a new game on map1, the opening dialog closed.
     */
    static GameScreen newGame() throws Exception {
        start();
        until(() -> GameScreen.loadStep == 1, 200);
        press(SOFT_LEFT);
        until(() -> GameScreen.currentState == 2, 200);
        press(FIRE);
        until(() -> GameScreen.dialogPhase == 2, 20);
        press(FIRE);
        until(() -> GameScreen.currentState == 8 && GameView.isSceneIdle() == false, 200);
        until(() -> GameView.isSceneIdle(), 300, FIRE);
        return game;
    }

    /**
     * Runs frames, pressing keyCode on each, until the condition holds.
     */
    static boolean until(Condition condition, int max, int keyCode) {
        for (int i = 0; i < max; i++) {
            if (condition.holds()) {
                return true;
            }
            press(keyCode);
        }
        return condition.holds();
    }

    /**
     * Holds a key down for n frames.
     */
    static void hold(int keyCode, int n) {
        game.keyPressed(keyCode);
        frames(n);
        game.keyReleased(keyCode);
    }

    /**
     * Runs n frames. While the screen fades, a frame waits for RandomUtil's step time as the
     * phone's frame time would.
     */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            if (RandomUtil.getState() != RandomUtil.stateIdle) {
                try {
                    Thread.sleep(61);
                } catch (InterruptedException e) {
                }
            }
            game.tick();
        }
    }

    /**
     * Presses and releases a key, then runs one frame.
     */
    static void press(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        frames(1);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Runs frames until the condition holds; false when it still fails after max frames.
     */
    static boolean until(Condition condition, int max) {
        for (int i = 0; i < max; i++) {
            if (condition.holds()) {
                return true;
            }
            frames(1);
        }
        return condition.holds();
    }

    /**
     * Paints the current frame off screen, as the phone would show it.
     */
    static Image paint() {
        if (screen == null) {
            screen = Image.createImage(240, 320);
        }
        Graphics g = screen.getGraphics();
        game.render(g);
        return screen;
    }
}
