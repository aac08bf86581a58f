import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One new game, played in order: game loading (state 7), the opening dialog, talking to the
 * elder, walking and the door to the village, HP/MP regeneration.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends ScreenTest {
    static final String OPENING = "年轻的勇士，村子就在南边。", ELDER = "怪物出现在东边的荒野，小心。";

    @BeforeClass
    public static void toTitle() throws Exception {
        Play.start();
        Play.until(() -> GameScreen.loadStep == 1, 200);
        Play.press(Play.SOFT_LEFT);
        assertTrue(Play.until(() -> GameScreen.currentState == 2, 200));
    }

    @Test
    public void a_newGameLoadsTheHeroThenPlays() {
        GameData.skillLevels[6] = GameData.skillLevels[7] = 1; // a last game's HP and MP skill levels
        Play.press(Play.FIRE);
        Play.until(() -> GameScreen.dialogPhase == 2, 20);
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> GameScreen.currentState == 7, 30));
        assertTrue(shown().contains(GameData.uiTexts[79]));
        assertTrue(Play.until(() -> GameScreen.currentState == 8, 20));

        assertEquals(1, GameScreen.level);
        assertArrayEquals(new int[] {5, 4, 2, 9, 0, 0}, new int[] {GameScreen.baseAttack, GameScreen.baseDefense, GameScreen.baseAgility,
                GameScreen.baseCritical, GameScreen.gold, GameScreen.experience});
        ByteStore items = GameScreen.inventory;
        assertArrayEquals(new int[] {0, 2, 1, 1, 3, 1}, new int[] {items.get(0), items.getCount(0), items.get(1),
                items.getCount(1), items.get(2), items.getCount(2)});
        assertEquals(3, items.size());
        assertArrayEquals(new byte[] {0, 14, 26, 36}, GameScreen.equipped);
        assertArrayEquals(new int[] {4, 5, -1, -1}, GameScreen.skillHotkeys);
        assertArrayEquals(new int[] {0, 3}, GameScreen.itemHotkeys);
        assertEquals(1, GameView.mapId);
        assertEquals(1, GameView.subMapId);
        GameEntity hero = GameView.player;
        assertArrayEquals(new int[] {7 * 8, 17 * 8 + 4, 0}, new int[] {hero.posX, hero.posY, hero.getDirection()});
        assertEquals(60, hero.maxHealth);
        assertEquals(60, hero.health);
        assertEquals(30, GameScreen.maxMp);
        assertEquals(30, GameScreen.currentMp);
        for (int i = 1; i <= 15; i++) {
            assertTrue("HUD image " + i, i == 14 || GameScreen.menuImages[i] != null);
        }
        assertNotNull(Play.paint());
    }

    @Test
    public void b_openingDialogTypesOutAndFireAdvances() {
        assertTrue(Play.until(() -> shown().contains(OPENING), 20));
        assertTrue(shown().contains("旁白"));
        int before = clipOf(OPENING);
        Play.frames(2);
        int after = clipOf(OPENING);
        assertTrue(before + " < " + after, before < after && after < 240);

        Play.press(Play.FIRE);
        assertEquals(240, clipOf(OPENING));
        assertFalse(GameView.isSceneIdle());
        Play.press(Play.FIRE);
        assertTrue(Play.until(GameView::isSceneIdle, 10));
        assertFalse(shown().contains(OPENING));
    }

    @Test
    public void c_theElderTalksWhenFacedAndFired() {
        Play.press(Play.RIGHT);
        Play.frames(1);
        assertEquals(2, GameView.player.getDirection());
        Play.press(Play.FIRE);
        Play.frames(2);
        assertTrue("beside him but facing east: no talk", GameView.isSceneIdle());

        Play.press(Play.UP);
        Play.frames(1);
        Play.press(Play.FIRE);
        assertFalse(GameView.isSceneIdle());
        assertTrue(Play.until(() -> shown().contains(ELDER), 15));
        assertTrue(shown().contains("村长"));
        assertTrue(Play.until(GameView::isSceneIdle, 60, Play.FIRE));
    }

    @Test
    public void d_walkingAndTheDoorToTheVillage() {
        GameEntity hero = GameView.player;
        int y = hero.posY;
        Play.hold(Play.DOWN, 4);
        assertEquals(y + 12, hero.posY);
        boolean loadingShown = false;
        for (int i = 0; i < 40 && GameView.mapId == 1; i++) {
            Play.hold(Play.DOWN, 1);
        }
        assertEquals(0, GameView.mapId);
        assertEquals(RandomUtil.stateFadeOut, RandomUtil.getState());
        for (int i = 0; i < 40 && RandomUtil.getState() != RandomUtil.stateIdle; i++) {
            loadingShown |= shown().contains("载入中...");
            Play.frames(1);
        }
        assertTrue(loadingShown);
        assertEquals(RandomUtil.stateIdle, RandomUtil.getState());
        assertArrayEquals(new int[] {32 * 8, 32 * 8 + 4, 4, 0}, new int[] {hero.posX, hero.posY, hero.getDirection(),
                hero.actionId});
        assertNotNull(find(13));

        int x = hero.posX;
        Play.hold(Play.RIGHT, 60);
        assertTrue(hero.posX > x + 30 && hero.posX < 39 * 8);
        x = hero.posX;
        Play.hold(Play.RIGHT, 5);
        assertEquals("the border wall stops the walk", x, hero.posX);
    }

    @Test
    public void e_hpAndMpRegenerateEvery100Frames() {
        GameEntity hero = GameView.player;
        hero.health = 10;
        GameScreen.currentMp = 5;
        Play.until(() -> BaseCanvas.frameTick % 100 == 0, 100);
        Play.frames(99);
        assertArrayEquals(new int[] {11, 6}, new int[] {hero.health, GameScreen.currentMp});
        Play.frames(1);
        assertArrayEquals(new int[] {11, 6}, new int[] {hero.health, GameScreen.currentMp});

        GameData.skillLevels[1] = 2;
        GameData.skillLevels[2] = 3;
        GameScreen.currentMp = (short) (GameScreen.maxMp - 1);
        Play.frames(100);
        assertArrayEquals("skill levels scale it; MP stops at the maximum", new int[] {19, GameScreen.maxMp},
                new int[] {hero.health, GameScreen.currentMp});
    }
}
