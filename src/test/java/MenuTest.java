import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-game menu (left soft key in the world) and its screens 状态/装备/道具/技能/系统.
 * One game session; each test starts in the world on map1 and sets the stats it needs.
 */
public class MenuTest {
    @BeforeClass
    public static void play() throws Exception {
        Play.newGame();
    }

    @After
    public void backToTheWorld() {
        GameScreen.resetCounters((byte) 0);
        GameScreen.dialogPhase = 0;
        Play.game.currentScreen = Play.game.stateIdle;
    }

    /** Left soft key, then the main menu's cursor down to entry, then fire. */
    static void open(int entry) {
        Play.press(Play.SOFT_LEFT);
        assertTrue(Play.until(() -> GameScreen.menuScreen == 2, 10));
        Play.press(Play.DOWN, entry);
        Play.press(Play.FIRE);
    }

    /** Back to the main menu and out into the world. */
    static void leave() {
        Play.press(Play.SOFT_RIGHT);
        assertEquals(2, GameScreen.menuScreen);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, GameScreen.menuScreen);
    }

    /** In an open dialog: moves the choice down, confirms, and waits for the answer to act. */
    static void choose(int downs) {
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 2, 10));
        Play.press(Play.DOWN, downs);
        Play.press(Play.FIRE);
        Play.until(() -> GameScreen.dialogPhase == 0 || GameScreen.dialogPhase == 1, 12);
    }

    /** Closes a notice and waits until the dialog is gone. */
    static void dismiss() {
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 2, 10));
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 0, 10));
    }

    static String shown() {
        StringBuilder s = new StringBuilder();
        for (String[] lines : new String[][] {GameScreen.dialogLines, GameScreen.questionLines}) {
            for (int i = 0; lines != null && i < lines.length; i++) {
                s.append(lines[i]);
            }
        }
        return s.toString();
    }

    static String scrolled() {
        return String.join("", GameScreen.scrollLines);
    }

    static int call(String method, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return (Integer) m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void menuEntriesOpenTheirScreensAndBackLeavesForTheWorld() {
        int[] screens = {3, 4, 5, 6, 7, 14};
        Play.press(Play.SOFT_LEFT);
        assertEquals(1, GameScreen.menuScreen);
        assertTrue(Play.until(() -> GameScreen.menuScreen == 2, 10));
        Play.paint();
        Play.press(Play.UP);
        for (int entry = 0; entry < 6; entry++) {
            assertEquals(entry, GameScreen.mainMenuRow);
            Play.press(Play.FIRE);
            assertEquals(screens[entry], GameScreen.menuScreen);
            Play.paint();
            Play.press(Play.SOFT_RIGHT);
            assertEquals(2, GameScreen.menuScreen);
            Play.press(Play.DOWN);
        }
        assertEquals(5, GameScreen.mainMenuRow);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, GameScreen.menuScreen);
    }

    @Test
    public void statusSpendsAStatPointOnTheChosenStatAfterConfirming() throws Exception {
        GameScreen.statPoints = 1;
        int def = call("getStatTotal", 1);
        open(0);
        assertEquals(3, GameScreen.menuScreen);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals("防御确定升级吗?", shown());
        Play.paint();
        choose(1);
        assertEquals("no keeps the point", 1, GameScreen.statPoints);
        assertEquals(def, call("getStatTotal", 1));
        Play.press(Play.FIRE);
        choose(0);
        assertEquals(0, GameScreen.statPoints);
        assertEquals(def + 1, call("getStatTotal", 1));
        Play.press(Play.FIRE);
        assertEquals("未分配属性点不够", shown());
        dismiss();
        assertEquals(def + 1, call("getStatTotal", 1));
        assertEquals(0, GameScreen.subState);
        leave();
    }

    @Test
    public void equipmentEquipsFromTheBagAndTheDisplacedPieceGoesBack() {
        GameScreen.bag.removeAllElements();
        GameScreen.bag.addElement(new Byte((byte) 1)); // 铁剑
        open(1);
        assertEquals(4, GameScreen.menuScreen);
        Play.press(Play.FIRE); // row 0, the equipped 练习剑
        assertEquals("已装备", shown());
        dismiss();
        Play.press(Play.DOWN, 4); // the four equipped rows, then the bag
        Play.press(Play.FIRE);
        assertArrayEquals(new String[] {"装备", "丢弃"}, GameScreen.dialogLines);
        Play.paint();
        choose(0);
        assertEquals(1, GameScreen.equipped[0]);
        assertEquals(1, GameScreen.bag.size());
        assertEquals(0, ((Byte) GameScreen.bag.elementAt(0)).byteValue());
        leave();
    }

    @Test
    public void equipmentDiscardAsksFirst() {
        GameScreen.bag.removeAllElements();
        GameScreen.bag.addElement(new Byte((byte) 15)); // 棉衣
        open(1);
        Play.press(Play.DOWN, 4);
        Play.press(Play.FIRE);
        choose(1);
        assertEquals("棉衣确定丢弃吗?", shown());
        choose(1);
        assertEquals(1, GameScreen.bag.size());
        Play.press(Play.FIRE);
        choose(1);
        choose(0);
        assertEquals(0, GameScreen.bag.size());
        leave();
    }

    @Test
    public void itemUseHealsAfterConfirmingAndUsesOneUp() {
        GameScreen.inventory.clear();
        GameScreen.inventory.add(0); // 小回复, 10 HP
        GameScreen.inventory.add(0);
        GameView.player.health = 20;
        open(2);
        assertEquals(5, GameScreen.menuScreen);
        Play.press(Play.FIRE);
        assertArrayEquals(new String[] {"使用", "快捷键", "丢弃"}, GameScreen.dialogLines);
        choose(0);
        assertEquals("确定使用吗?", shown());
        Play.paint();
        choose(0);
        assertEquals(30, GameView.player.health);
        assertEquals(1, GameScreen.inventory.getCount(0));
        leave();
    }

    @Test
    public void usingTheLastOfAnItemKeepsTheCursorInTheListAndAnEmptyListCloses() {
        GameScreen.inventory.clear();
        GameScreen.inventory.add(0);
        GameScreen.inventory.add(1);
        GameView.player.health = 1;
        open(2);
        Play.press(Play.DOWN); // 中回复, the last row
        Play.press(Play.FIRE);
        choose(0);
        choose(0);
        assertEquals(1, GameScreen.inventory.size());
        assertEquals("the cursor steps back onto the remaining row", 0, GameScreen.counterB);
        Play.press(Play.FIRE);
        choose(0);
        choose(0);
        assertEquals(0, GameScreen.inventory.size());
        Play.frames(1);
        assertEquals("an emptied list goes back to the menu, as discarding does", 2, GameScreen.menuScreen);
        Play.press(Play.SOFT_RIGHT);
    }

    @Test
    public void itemSetOnPoundLeavesStar() {
        GameScreen.inventory.clear();
        GameScreen.inventory.add(0);
        GameScreen.inventory.add(3);
        GameScreen.itemHotkeys[0] = 0;
        GameScreen.itemHotkeys[1] = 3;
        open(2);
        Play.press(Play.FIRE);
        choose(1);
        assertArrayEquals(new String[] {"数字键*", "数字键#"}, GameScreen.dialogLines);
        choose(1);
        assertEquals(0, GameScreen.itemHotkeys[1]);
        assertEquals("an item sits on one key only", -1, GameScreen.itemHotkeys[0]);
        leave();
    }

    @Test
    public void itemWithoutEffectCanOnlyBeDiscardedAndTheLastOneEmptiesTheList() {
        GameScreen.inventory.clear();
        GameScreen.inventory.add(8); // 水之魔石
        open(2);
        Play.press(Play.FIRE);
        assertArrayEquals(new String[] {"丢弃"}, GameScreen.dialogLines);
        choose(0);
        assertEquals("水之魔石确定丢弃吗?", shown());
        choose(0);
        assertEquals(0, GameScreen.inventory.size());
        assertEquals(2, GameScreen.menuScreen);
        Play.press(Play.FIRE); // 道具 again, now empty
        assertEquals("当前无道具", shown());
        dismiss();
        Play.frames(1);
        assertEquals(2, GameScreen.menuScreen);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, GameScreen.menuScreen);
    }

    @Test
    public void skillUpgradeAsksSpendsAPointAndRaisesMaxHp() {
        GameData.skillLevels[6] = 0; // cell (0,0)
        GameScreen.skillPoints = 1;
        open(3);
        assertEquals(6, GameScreen.menuScreen);
        Play.press(Play.FIRE);
        assertEquals(GameData.skillDescriptions[13].replace("|", ""), scrolled().replace("|", ""));
        Play.paint();
        Play.press(Play.FIRE);
        assertEquals(GameData.skillDescriptions[12] + "确定升级吗?", shown());
        choose(0);
        assertEquals(1, GameData.skillLevels[6]);
        assertEquals(0, GameScreen.skillPoints);
        assertEquals(40 + 20 * GameScreen.level + 20, GameView.player.maxHealth);
        Play.press(Play.SOFT_RIGHT);
        leave();
    }

    @Test
    public void skillUpgradeRefusesOutOfTreeOrderWithoutPointsAndAtLevelNine() {
        GameData.skillLevels[6] = 0;
        GameData.skillLevels[7] = 0; // cell (1,0) needs cell (0,0)
        GameData.skillLevels[1] = 9; // cell (0,1)
        GameScreen.skillPoints = 1;
        open(3);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(GameData.uiTexts[38], shown());
        dismiss();
        Play.press(Play.SOFT_RIGHT);
        Play.press(Play.UP);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals("该技能级别已满", shown());
        dismiss();
        GameScreen.skillPoints = 0;
        Play.press(Play.FIRE);
        assertEquals("未分配技能点不够", shown());
        dismiss();
        assertEquals(9, GameData.skillLevels[1]);
        assertEquals(0, GameData.skillLevels[7]);
        Play.press(Play.SOFT_RIGHT);
        leave();
    }

    @Test
    public void skillOnAHotKeyNeedsLevelOneAndMovesFromItsOldKey() {
        GameScreen.skillHotkeys[0] = 4;
        GameScreen.skillHotkeys[2] = -1;
        GameData.skillLevels[0] = 0; // cell (1,1), an active skill
        GameData.skillLevels[1] = 1;
        open(3);
        Play.press(Play.RIGHT, 3); // cell (0,3): 冲刺, level 1, on key 1
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertArrayEquals(new String[] {"数字键1", "数字键3", "数字键7", "数字键9"}, GameScreen.dialogLines);
        choose(2);
        assertEquals(4, GameScreen.skillHotkeys[2]);
        assertEquals(-1, GameScreen.skillHotkeys[0]);
        Play.press(Play.SOFT_RIGHT);
        Play.press(Play.LEFT, 2);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(GameData.uiTexts[40], shown());
        dismiss();
        Play.press(Play.SOFT_RIGHT);
        leave();
    }

    @Test
    public void quickSaveWhileLockedOpensTheInstantSaveOffer() {
        GameScreen.gameWon = false;
        open(4);
        assertEquals(7, GameScreen.menuScreen);
        Play.press(Play.FIRE);
        assertEquals(Play.game.stateShowOffer, Play.game.currentScreen);
        assertEquals(10, Play.game.selectedOffer);
        assertEquals(GameData.shopDialogs[10], scrolled());
        Play.press(Play.SOFT_RIGHT);
        assertEquals(Play.game.stateIdle, Play.game.currentScreen);
        assertEquals(7, GameScreen.menuScreen);
        leave();
    }

    @Test
    public void quickSaveWhenUnlockedShowsSavingThenSavesThenDone() throws Exception {
        GameScreen.gameWon = true;
        GameScreen.gold = 4321;
        open(4);
        Play.press(Play.FIRE);
        assertEquals("存储中...", shown());
        assertTrue(Play.until(() -> "存储完成".equals(shown()), 10));
        byte[] record = BaseCanvas.loadRecord("LEVEL9");
        assertNotNull(record);
        assertEquals(4321, new java.io.DataInputStream(new java.io.ByteArrayInputStream(record, 10, 4)).readInt());
        dismiss();
        assertEquals(0, GameScreen.subState);
        leave();
    }

    @Test
    public void quickSaveIsRefusedOnTheBossMap() {
        GameScreen.gameWon = true;
        GameView.loadScene((byte) 127, (byte) 1, (byte) 30, (byte) 40, (byte) 0, (byte) 0, true);
        try {
            byte[] before = BaseCanvas.loadRecord("LEVEL9");
            open(4);
            Play.press(Play.FIRE);
            assertEquals("BOSS战,不能存储", shown());
            dismiss();
            assertArrayEquals(before, BaseCanvas.loadRecord("LEVEL9"));
            leave();
        } finally {
            GameScreen.resetCounters((byte) 0);
            GameView.loadScene((byte) 1, (byte) 1, (byte) 7, (byte) 17, (byte) 0, (byte) 0, true);
        }
    }

    @Test
    public void soundSettingChangesTheVolume() {
        GameScreen.volume = 50;
        open(4);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(1, GameScreen.subState);
        Play.paint();
        Play.press(Play.RIGHT);
        assertEquals(60, GameScreen.volume);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, GameScreen.subState);
        leave();
    }

    @Test
    public void helpShowsTheGameGuide() {
        open(4);
        Play.press(Play.DOWN, 2);
        Play.press(Play.FIRE);
        assertEquals(2, GameScreen.subState);
        assertTrue(scrolled().startsWith("游戏介绍:"));
        Play.paint();
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, GameScreen.subState);
        leave();
    }

    @Test
    public void quitAsksFirstAndNoStaysInTheGame() {
        open(4);
        Play.press(Play.DOWN, 3);
        Play.press(Play.FIRE);
        assertEquals("确定退出游戏吗?", shown());
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 2, 10));
        int[] edge = new int[1]; // the framed panel's top edge, drawn after the clipped arrow icon
        Play.paint().getRGB(edge, 0, 1, 120, 128, 1, 1);
        assertEquals(0x583808, edge[0] & 0xFFFFFF);
        choose(1);
        Play.frames(2);
        assertEquals(8, GameScreen.currentState);
        assertEquals(0, GameScreen.subState);
        leave();
    }
}
