/*
 * Drives one game session under JUnit, with tests run in name order and each starting from the
 * state the previous one left, so running one alone or renaming tests breaks the chain. startGame
 * boots the game once and installs recording sound players whose log, SoundTest.calls, lets tests
 * check music starts and stops. Play's helpers step frames, paint and press keys. await and
 * hideThenShow only sleep and poll BaseCanvas.halted, so pause checks run no frames. Assertions
 * read static fields of GameScreen, GameView, GameData and BaseCanvas directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One session from the logos through the title menu into a new game: logos and sound prompt,
 * loading, the cheat, the title entries, name entry, and pausing (the screen hidden and shown
 * again through the emulator's display) on the title and in the world. Recording players stand
 * in the sound slots (see SoundTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleFlowTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // Runs once for the whole class; every later test works on the game started here.
        Play.start();
        SoundTest.recordSounds();
    }

    /** Waits, running no frames, until the emulator has delivered hide/showNotify. */
    private static void await(Play.Condition condition) throws InterruptedException {
        // 300 polls of 10 ms give roughly three seconds before giving up.
        for (int i = 0; i < 300 && !condition.holds(); i++) {
            Thread.sleep(10);
        }
        // Checks again after the loop, so a condition that turns true during the last sleep still
        // passes; a timeout fails the test.
        assertTrue("timed out", condition.holds());
    }

    /** Shows another screen, as a phone call would, then the game again. */
    private static void hideThenShow(Runnable whileHidden) throws InterruptedException {
        Display display = Display.getDisplay(BaseCanvas.midlet);
        // Making another Displayable current hides the game canvas, which should set halted; the
        // wait below confirms it.
        display.setCurrent(new Form("call"));
        await(() -> BaseCanvas.halted);
        // Runs between the two waits, so its checks see the game while it is paused.
        whileHidden.run();
        display.setCurrent(Play.game);
        // Showing Play.game again should clear halted; returning before that would let the next
        // step race the resume.
        await(() -> !BaseCanvas.halted);
    }

    private static String text(String[] lines) {
        return String.join("", lines);
    }

    @Test
    public void a_logosThenSoundPrompt() {
        // State 0 with loadStep 0 is where a fresh start begins, before any logo frames run.
        assertEquals(0, GameScreen.currentState);
        assertEquals(0, GameScreen.loadStep);
        Image logo = GameScreen.menuImages[0];
        assertNotNull("cmcc.png", logo);
        assertTrue(Play.until(() -> GameScreen.loadTimer == 30, 25));
        // Arguments are evaluated left to right, so the old image is compared with the new one,
        // and logo then holds the second image for the check two lines down.
        assertNotSame("sp.png", logo, logo = GameScreen.menuImages[0]);
        assertTrue(Play.until(() -> GameScreen.loadTimer == 10, 25));
        assertNotSame("cp.png", logo, GameScreen.menuImages[0]);
        assertNotNull(GameScreen.menuImages[0]);
        Play.paint();
        assertEquals(0, GameScreen.loadStep);
        // Up to 11 frames for loadStep to reach 1, where uiTexts[78] is asked.
        assertTrue(Play.until(() -> GameScreen.loadStep == 1, 11));
        assertEquals("是否开启声音?", GameData.uiTexts[78]);
        Play.paint();

        GameScreen.volume = 70;
        // SOFT_RIGHT answers No; the following steps reset nextState to 0 to reopen the prompt
        // without replaying the logos.
        Play.press(Play.SOFT_RIGHT);
        assertEquals("No turns the sound off", 0, GameScreen.volume);
        assertEquals("and goes on to loading", 1, GameScreen.nextState);
        GameScreen.nextState = 0; // the prompt again
        Play.press(Play.FIRE);
        // Volume is 0 here from the No above, so Yes raises it to 50.
        assertEquals("Yes with volume 0 gives 50", 50, GameScreen.volume);
        GameScreen.nextState = 0;
        GameScreen.volume = 70;
        // With volume back at 70, SOFT_LEFT answers Yes and leaves it at 70, the value test f
        // starts from.
        Play.press(Play.SOFT_LEFT);
        assertEquals("Yes keeps the volume", 70, GameScreen.volume);
        // One frame moves the pending nextState 1 into currentState.
        Play.frames(1);
        assertEquals(1, GameScreen.currentState);
    }

    @Test
    public void b_loadingReachesTheTitle() {
        Play.frames(1);
        Play.paint();
        // Loading may take up to 60 frames to reach the title, state 2.
        assertTrue(Play.until(() -> GameScreen.currentState == 2, 60));
        assertEquals(48, GameView.objects.length);
        for (GameEntity e : GameView.objects) {
            assertTrue(e instanceof BossActor);
        }
        assertEquals(34, GameView.animations.length);
        assertFalse("every .ani loaded", Arrays.asList(GameView.animations).contains(null));
        GameEntity player = GameView.player;
        assertSame(GameView.objects[0], player);
        assertTrue(player.active);
        assertSame(GameView.animations[0], player.sprite);
        // The exact flag value the player has after loading.
        assertEquals(14, player.stateFlags);
        // After loading, each skill and item hotkey slot holds -1.
        assertArrayEquals(new int[] {-1, -1, -1, -1}, GameScreen.skillHotkeys);
        assertArrayEquals(new int[] {-1, -1}, GameScreen.itemHotkeys);
        assertTrue("title music loops", SoundTest.calls.contains("0:start") && GameScreen.soundLoop);
        Play.paint();
    }

    @Test
    public void c_cheatMakesTheHeroInvincible() throws Exception {
        int[] keys = {Play.UP, Play.UP, Play.DOWN, Play.DOWN, Play.LEFT, Play.RIGHT, Play.LEFT, Play.RIGHT, Canvas.KEY_STAR, Canvas.KEY_POUND};
        for (int i = 0; i < keys.length; i++) {
            // Inserting KEY_NUM0 before the sixth key breaks the first attempt, so the name must
            // stay unchanged until the full ten keys are pressed in a row.
            if (i == 5) {
                Play.press(Canvas.KEY_NUM0); // a wrong key restarts the sequence
            }
            Play.press(keys[i]);
        }
        assertFalse(GameScreen.cheatUnlocked);
        assertEquals("亚拉刚", BaseCanvas.playerName);
        for (int key : keys) {
            Play.press(key);
        }
        assertTrue(GameScreen.cheatUnlocked);
        assertEquals("小禾", BaseCanvas.playerName);
        assertEquals(0, GameScreen.titleSelection);

        GameView.player.maxHealth = GameView.player.health = 100;
        // Reached by reflection with setAccessible; the null target works because the method is
        // static.
        Method takeDamage = GameScreen.class.getDeclaredMethod("takeDamage", int.class);
        takeDamage.setAccessible(true);
        takeDamage.invoke(null, 0);
        assertEquals(100, GameView.player.health);
    }

    @Test
    public void d_leftAndRightPickAmongSixEntriesAndWrap() {
        assertEquals(0, GameScreen.titleSelection);
        // Six entries numbered 0 to 5, so LEFT from 0 gives 5 and RIGHT from 5 gives 0.
        Play.press(Play.LEFT);
        assertEquals(5, GameScreen.titleSelection);
        Play.press(Play.RIGHT);
        assertEquals(0, GameScreen.titleSelection);
        String[] labels = {"新的开始", "继续游戏", "游戏设置", "游戏帮助", "关于游戏", "退出游戏"};
        // Each entry's label is uiTexts[67 + selection]; the sixth RIGHT wraps back to 0.
        for (int i = 1; i <= 6; i++) {
            assertEquals(labels[i - 1], GameData.uiTexts[67 + GameScreen.titleSelection]);
            Play.paint();
            Play.press(Play.RIGHT);
        }
        assertEquals("wraps after the last", 0, GameScreen.titleSelection);
    }

    @Test
    public void e_continueWithoutASaveSaysSo() {
        // Selection 1 opens title page 5, a dialog, because there is no save.
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(2, GameScreen.currentState);
        assertEquals(5, GameScreen.titlePage);
        assertEquals("无即时存档", text(GameScreen.dialogLines));
        // FIRE counts only once dialogPhase reaches 2.
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 2, 10));
        Play.paint();
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> GameScreen.titlePage == 0, 10));
        assertEquals(2, GameScreen.nextState);
    }

    @Test
    public void f_settingsMoveTheVolumeByTenWithinBounds() {
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(2, GameScreen.titlePage);
        assertEquals(70, GameScreen.volume);
        Play.press(Play.RIGHT);
        assertEquals(80, GameScreen.volume);
        // Three presses go 80, 90, 100 and then stay at 100.
        Play.press(Play.RIGHT, 3);
        assertEquals(100, GameScreen.volume);
        Play.paint();
        // Cleared so that the stop recorded below can only come from the volume change.
        SoundTest.calls.clear();
        // Ten presses bring 100 down to 0; the eleventh stays at 0.
        Play.press(Play.LEFT, 11);
        assertEquals(0, GameScreen.volume);
        assertTrue("volume 0 stops the music", SoundTest.calls.contains("0:stop"));
        Play.press(Play.RIGHT);
        assertEquals(10, GameScreen.volume);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, GameScreen.titlePage);
    }

    @Test
    public void g_helpScrollsItsText() {
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(1, GameScreen.titlePage);
        // Joining scrollLines equals uiTexts[41] with its '|' characters removed.
        assertEquals(GameData.uiTexts[41].replace("|", ""), text(GameScreen.scrollLines));
        Play.paint();
        assertTrue(GameScreen.canScrollDown);
        Play.press(Play.DOWN);
        assertEquals(1, GameScreen.scrollTop);
        Play.paint();
        Play.press(Play.UP);
        Play.paint();
        Play.press(Play.UP);
        assertEquals("stops at the top", 0, GameScreen.scrollTop);
        // Bounded by the line count, so the loop ends even if canScrollDown stays true.
        for (int i = 0; i < GameScreen.scrollLines.length && GameScreen.canScrollDown; i++) {
            Play.press(Play.DOWN);
            Play.paint();
        }
        int last = GameScreen.scrollTop;
        assertTrue(last > 0);
        Play.press(Play.DOWN);
        assertEquals("stops at the end", last, GameScreen.scrollTop);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, GameScreen.titlePage);
    }

    @Test
    public void h_aboutShowsTheSupportContact() {
        // Selection 4 opens title page 3.
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(3, GameScreen.titlePage);
        assertEquals(GameData.supportContact.replace("|", ""), text(GameScreen.scrollLines));
        Play.paint();
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, GameScreen.titlePage);
    }

    @Test
    public void i_hidingTheTitleStopsItsMusicAndShowingRestartsIt() throws Exception {
        SoundTest.calls.clear();
        hideThenShow(() -> {
            // All three sound slots receive a stop while the game is hidden.
            assertTrue(SoundTest.calls.toString(), SoundTest.calls.containsAll(Arrays.asList("0:stop", "1:stop", "2:stop")));
            Play.press(Play.RIGHT);
            // Selection was 4 after test h and stays 4, because the press waits for a frame that
            // never runs.
            assertEquals("no frame runs while hidden", 4, GameScreen.titleSelection);
        });
        // Showing the title again ends with slot 0 starting.
        assertEquals("0:start", SoundTest.calls.get(SoundTest.calls.size() - 1));
    }

    /** Confirms or cancels the open name box through the emulator, then waits for the game. */
    private static void answer(String typed, int label) throws Exception {
        TextBox box = Play.game.inputBox;
        // Displayable's command list is read by reflection; index 0 is 确定 and index 1 is 返回, as
        // test j checks.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(box);
        assertEquals(2, commands.size());
        box.setString(typed);
        // Sends the command through the emulator's display access, as a user selecting it on the
        // box would.
        MIDletBridge.getMIDletAccess(BaseCanvas.midlet).getDisplayAccess().commandAction((Command) commands.elementAt(label), box);
        await(() -> !BaseCanvas.halted);
        // One frame lets the game act on the answer before the caller checks it.
        Play.frames(1);
    }

    /** From the name prompt, answers No and waits for the name box. */
    private static void openNameBox() throws Exception {
        assertEquals(4, GameScreen.titlePage);
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 2, 10));
        // DOWN then FIRE answers No, which leads to the name box.
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> GameScreen.nameInputStep == 1, 15));
        // Showing the TextBox hides the canvas, so halted turns true.
        await(() -> BaseCanvas.halted);
    }

    @Test
    public void j_newGameAsksForTheName() throws Exception {
        // From 4, two presses give 5 and then wrap to 0, New Game.
        Play.press(Play.RIGHT, 2);
        assertEquals(0, GameScreen.titleSelection);
        Play.press(Play.FIRE);
        // The name shown is the one the cheat set.
        assertEquals("小禾", text(GameScreen.dialogLines));
        assertEquals("是否使用此名字开始游戏？", text(GameScreen.questionLines));
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 2, 10));
        Play.paint();
        Play.press(Play.SOFT_RIGHT);
        assertTrue("back returns to the menu", Play.until(() -> GameScreen.titlePage == 0, 10));

        Play.press(Play.FIRE);
        openNameBox();
        TextBox box = Play.game.inputBox;
        assertSame(box, Display.getDisplay(BaseCanvas.midlet).getCurrent());
        assertEquals("请输入您想用的名字(3个字内)", box.getTitle());
        assertEquals(3, box.getMaxSize());
        assertEquals("小禾", box.getString());
        Vector labels = new Vector();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object c : (Vector) getCommands.invoke(box)) {
            labels.add(((Command) c).getLabel());
        }
        assertEquals(Arrays.asList("确定", "返回"), labels);

        // Two spaces are refused: the name stays, and nameInputStep goes back to 0, so the box
        // must be reopened.
        answer("  ", 0);
        assertEquals("a blank name is refused", "小禾", BaseCanvas.playerName);
        assertEquals(0, GameScreen.nameInputStep);
        openNameBox();
        answer("阿布", 1);
        assertEquals("返回 keeps the name", "小禾", BaseCanvas.playerName);
        openNameBox();
        answer("阿布", 0);
        assertEquals("阿布", BaseCanvas.playerName);
        assertEquals("阿布", text(GameScreen.dialogLines));

        assertTrue(Play.until(() -> GameScreen.dialogPhase == 2, 10));
        Play.press(Play.FIRE);
        // Accepting the new name leads to state 7 within 15 frames.
        assertTrue(Play.until(() -> GameScreen.currentState == 7, 15));
        assertFalse("a new game, not a loaded one", GameScreen.continueFromSave);
    }

    @Test
    public void k_hidingTheWorldPausesIt() throws Exception {
        // Waits up to 200 frames for state 8 with the scene busy, then up to 300 more, passing
        // FIRE, until it goes idle.
        assertTrue(Play.until(() -> GameScreen.currentState == 8 && !GameView.isSceneIdle(), 200));
        assertTrue(Play.until(() -> GameView.isSceneIdle(), 300, Play.FIRE));
        assertEquals(0, GameScreen.menuScreen);
        SoundTest.calls.clear();
        hideThenShow(() -> assertTrue(SoundTest.calls.containsAll(Arrays.asList("0:stop", "1:stop", "2:stop"))));
        assertFalse("no title music in play", SoundTest.calls.contains("0:start"));
        // Showing the world again opens menuScreen 13, which asks for a key with uiTexts[83].
        assertEquals(13, GameScreen.menuScreen);
        Play.paint();
        assertEquals("按任意键继续", GameData.uiTexts[83]);
        // Frames alone don't leave screen 13; any key, here KEY_NUM0, returns to 0.
        Play.frames(3);
        assertEquals("waits for a key", 13, GameScreen.menuScreen);
        Play.press(Canvas.KEY_NUM0);
        assertEquals(0, GameScreen.menuScreen);

        Play.press(Play.SOFT_LEFT);
        assertTrue(Play.until(() -> GameScreen.menuScreen == 2, 10));
        // Hiding while menu screen 2 is open leaves it at 2, since only screen 0 switches to the
        // pause screen.
        hideThenShow(() -> { });
        assertEquals("only walking pauses", 2, GameScreen.menuScreen);
    }
}
