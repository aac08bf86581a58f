import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The end of the story, in order: the guard in the village raises the story to step 10, the
 * doors lead through map 7 to the boss map 127, the boss is a target only on step 10, and once it
 * is gone the game ends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest extends ScreenTest {
    static GameEntity hero;

    @BeforeClass
    public static void toTheVillage() throws Exception {
        Play.newGame();
        hero = GameView.player;
        walkInto(56, 152, 4, Play.DOWN, 0);
    }

    /** Walks from pixel (x, y) facing dir, holding key, through a door to the map. */
    static void walkInto(int x, int y, int dir, int key, int map) {
        place(hero, x, y, dir);
        for (int i = 0; i < 20 && GameView.mapId != map; i++) {
            Play.hold(key, 1);
        }
        assertTrue(Play.until(() -> GameView.mapId == map && RandomUtil.getState() == RandomUtil.stateIdle, 40));
    }

    /**
     * The hero in battle stance 16 px west of the boss, which holds its teleport cycle; his
     * swings are critical (ignore the boss's DEF 60).
     */
    static BossActor faceBoss(BossActor boss) {
        boss.aiState = 1;
        GameScreen.baseCritical = 1000;
        place(hero, boss.posX - 16, boss.posY, 2);
        hero.setAction(9, true);
        return boss;
    }

    @Test
    public void a_theGuardRaisesTheStoryToStepTen() {
        BossActor guard = find(21);
        place(hero, guard.posX, guard.posY + 12, 0);
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> shown().contains("前面就是魔王的地盘。"), 15));
        assertTrue(shown().contains("看守"));
        assertTrue(Play.until(GameView::isSceneIdle, 60, Play.FIRE));
        assertEquals(10, BaseCanvas.currentScene);
    }

    @Test
    public void b_theDoorsLeadToTheBoss() {
        walkInto(208, 260, 2, Play.RIGHT, 1);
        walkInto(72, 140, 2, Play.RIGHT, 7);
        walkInto(160, 64, 0, Play.UP, 127);
        assertEquals(1, GameView.subMapId);
        assertArrayEquals(new int[] {30 * 8, 40 * 8 + 4}, new int[] {hero.posX, hero.posY});
        assertEquals(10000, find(31).health);
    }

    @Test
    public void c_theBossIsATargetOnlyOnStoryStepTen() {
        BossActor boss = faceBoss(find(31));
        BaseCanvas.currentScene = 9;
        Play.press(Play.FIRE);
        Play.frames(6);
        assertEquals(10000, boss.health);
        BaseCanvas.currentScene = 10;
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> boss.health < 10000, 6));
    }

    @Test
    public void e_onceTheBossIsGoneTheGameEnds() {
        BossActor boss = faceBoss(find(31));
        boss.health = 1;
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> GameScreen.currentState == 10, 20));
        assertEquals(null, find(31));
        assertTrue(shown().containsAll(java.util.Arrays.asList(GameData.uiTexts[85].split("\\|"))));
        Play.press(Play.DOWN);
        assertTrue(Play.until(() -> GameScreen.currentState == 2, 3));
    }
}
