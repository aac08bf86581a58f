import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving and loading through the record stores "LEVEL9" and "LEVEL9OPTION". One
 * session: a new game saved in the village, 退出游戏, and 继续游戏 as after a fresh start of the
 * phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    @Test
    public void a_quickSavedGameComesBackOnContinue() throws Exception {
        Play.newGame();
        assertTrue(Play.until(() -> GameView.mapId == 0, 100, Play.DOWN));
        assertTrue(Play.until(() -> GameView.isSceneIdle() && RandomUtil.getState() == RandomUtil.stateIdle, 200));
        Play.hold(Play.RIGHT, 8);
        Play.frames(2);
        int tileX = GameView.player.posX / 8, tileY = GameView.player.posY / 8;
        byte direction = GameView.player.getDirection();
        assertEquals(2, direction);

        GameScreen.level = 3;
        GameScreen.baseAttack = 7;
        GameScreen.gold = 1234;
        GameScreen.experience = 321;
        GameScreen.skillPoints = 2;
        GameScreen.statPoints = 1;
        GameScreen.inventory.clear();
        GameScreen.inventory.add(5);
        GameScreen.inventory.add(5);
        GameScreen.inventory.add(8);
        GameScreen.bag.removeAllElements();
        GameScreen.bag.addElement(new Byte((byte) 2));
        GameScreen.bag.addElement(new Byte((byte) 16));
        byte[] equipped = {1, 15, 27, 37};
        System.arraycopy(equipped, 0, GameScreen.equipped, 0, 4);
        byte[] skills = new byte[22];
        skills[4] = 1;
        skills[5] = 2;
        skills[6] = 2;
        skills[7] = 1;
        System.arraycopy(skills, 0, GameData.skillLevels, 0, 22);
        GameView.player.maxHealth = 140;
        GameView.player.health = 140;
        GameScreen.maxMp = 60;
        GameScreen.currentMp = 60;
        GameScreen.skillHotkeys[3] = 5;
        GameScreen.skillHotkeys[1] = -1;
        GameScreen.itemHotkeys[0] = 8;
        GameScreen.itemHotkeys[1] = 5;
        BaseCanvas.currentScene = 1;
        BaseCanvas.playerName = "阿三";

        GameScreen.gameWon = true;
        MenuTest.open(4);
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> "存储完成".equals(MenuTest.shown()), 10));
        MenuTest.dismiss();
        Play.press(Play.DOWN, 3);
        Play.press(Play.FIRE);
        assertEquals("确定退出游戏吗?", MenuTest.shown());
        MenuTest.choose(0);
        assertTrue(Play.until(() -> GameScreen.currentState == 2, 20));

        // A fresh start of the phone: nothing of the game is left in memory.
        GameScreen.level = 1;
        GameScreen.baseAttack = 0;
        GameScreen.gold = 0;
        GameScreen.experience = 0;
        GameScreen.skillPoints = 0;
        GameScreen.statPoints = 0;
        GameScreen.inventory.clear();
        GameScreen.bag.removeAllElements();
        java.util.Arrays.fill(GameScreen.equipped, (byte) -1);
        java.util.Arrays.fill(GameData.skillLevels, (byte) 0);
        java.util.Arrays.fill(GameScreen.skillHotkeys, -1);
        java.util.Arrays.fill(GameScreen.itemHotkeys, -1);
        GameView.player.maxHealth = GameView.player.health = 0;
        GameScreen.maxMp = GameScreen.currentMp = 0;
        BaseCanvas.currentScene = 0;
        BaseCanvas.playerName = "亚拉刚";

        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.frames(1);
        assertEquals(7, GameScreen.currentState);
        assertTrue(Play.until(() -> GameScreen.currentState == 8, 100));
        assertTrue(Play.until(() -> GameView.isSceneIdle() && RandomUtil.getState() == RandomUtil.stateIdle, 200));
        Play.paint();

        assertEquals(0, GameView.mapId);
        assertEquals(tileX, GameView.player.posX / 8);
        assertEquals(tileY, GameView.player.posY / 8);
        assertEquals(direction, GameView.player.getDirection());
        assertEquals(3, GameScreen.level);
        assertEquals(7, GameScreen.baseAttack);
        assertEquals(1234, GameScreen.gold);
        assertEquals(321, GameScreen.experience);
        assertEquals(2, GameScreen.skillPoints);
        assertEquals(1, GameScreen.statPoints);
        assertEquals(2, GameScreen.inventory.size());
        assertEquals(2, GameScreen.inventory.getCount(GameScreen.inventory.indexOf(5)));
        assertEquals("[2, 16]", GameScreen.bag.toString());
        assertArrayEquals(equipped, GameScreen.equipped);
        assertArrayEquals(skills, GameData.skillLevels);
        assertArrayEquals(new int[] {4, -1, -1, 5}, GameScreen.skillHotkeys);
        assertArrayEquals(new int[] {8, 5}, GameScreen.itemHotkeys);
        assertEquals(1, BaseCanvas.currentScene);
        assertEquals("阿三", BaseCanvas.playerName);
        assertEquals("max HP counts the loaded HP skill", 140, GameView.player.maxHealth);
        assertEquals(140, GameView.player.health);
        assertEquals(60, GameScreen.maxMp);
        assertEquals(60, GameScreen.currentMp);
    }

    static void call(String method) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(null);
    }

    @Test
    public void b_optionsRecordKeepsVolumeExpMultiplierAndInstantSave() throws Exception {
        GameScreen.volume = 70;
        GameScreen.expMultiplier = 3;
        GameScreen.gameWon = true;
        call("saveOptions");
        assertArrayEquals(new byte[] {70, 3, 1}, BaseCanvas.loadRecord("LEVEL9OPTION"));
        GameScreen.volume = 0;
        GameScreen.expMultiplier = 1;
        GameScreen.gameWon = false;
        call("loadOptions");
        assertEquals(70, GameScreen.volume);
        assertEquals(3, GameScreen.expMultiplier);
        assertTrue(GameScreen.gameWon);
    }
}
