/*
 * Follows one death in test order: a_ lets the map-7 enemy kill the hero, declines the revive
 * offer and reaches game over (state 9); b_ continues from that screen to the title (state 2) and
 * starts a new game on map 1; c_ then checks that the new game reset the skill hotkeys. Each test
 * depends on the static game state left by the one before it, so they pass only when run in name
 * order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Killed on the combat map: the revive offer, declining it, game over, the title, and a new game
 * that plays normally.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest extends ScreenTest {

    @Test
    public void a_deathOffersReviveThenGameOver() throws Exception {
        Play.newGame();
        for (int i = 0; i < 40 && GameView.mapId != 7; i++) {
            Play.hold(Play.RIGHT, 1);
        }
        // The enemy setup waits until RandomUtil reports its idle state after the map change.
        assertTrue(Play.until(() -> RandomUtil.getState() == RandomUtil.stateIdle, 40));
        GameEntity hero = GameView.player;
        BossActor foe = find(15);
        // The foe is placed 16 px east of the hero facing 6, which is west, toward him; state 3
        // and a delay of 0 make it attack at once.
        place(foe, hero.posX + 16, hero.posY, 6);
        foe.aiState = 3;
        foe.attackDelay = 0;
        GameScreen.baseAgility = -1000;
        hero.health = 1;
        // Slots 2 and 3 are keys 7 and 9; c_ checks that the new game clears them.
        GameScreen.skillHotkeys[2] = 16; // as if set on key 7 in the skill menu
        GameScreen.skillHotkeys[3] = 0;
        assertTrue(Play.until(() -> hero.health == 0, 20));
        assertEquals(33, hero.actionId);

        assertTrue(Play.until(() -> Play.game.currentScreen == Play.game.stateShowOffer, 30));
        assertEquals(9, Play.game.selectedOffer);
        String offer = GameData.shopDialogs[9];
        // The shown lines are joined and their start is compared with the first four characters of
        // the offer text.
        assertTrue(String.join("", shown()).startsWith(offer.substring(0, 4)));
        // The right soft key declines the revive, which leads to state 9.
        Play.press(Play.SOFT_RIGHT);
        assertTrue(Play.until(() -> GameScreen.currentState == 9, 40));
        assertTrue(shown().contains("游戏结束"));
        assertEquals(0, hero.health);
    }

    @Test
    public void b_anyKeyGoesToTheTitleAndANewGamePlays() {
        // Key 0 is used to show that any key leaves the game-over screen.
        Play.press(Canvas.KEY_NUM0);
        assertTrue(Play.until(() -> GameScreen.currentState == 2, 5));
        Play.press(Play.FIRE);
        // The wait for dialog phase 2 is not checked; it only gives the title time before the next
        // press.
        Play.until(() -> GameScreen.dialogPhase == 2, 20);
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> GameScreen.currentState == 8, 60));
        // Up to 300 frames are allowed while FIRE is pressed along the way, until the opening
        // scene is idle.
        assertTrue(Play.until(GameView::isSceneIdle, 300, Play.FIRE));
        Play.frames(10);
        GameEntity hero = GameView.player;
        assertEquals(1, GameView.mapId);
        assertEquals(60, hero.health);
        assertEquals(RandomUtil.stateIdle, RandomUtil.getState());
        assertTrue("the map shows", colouredPixels() > 1000);
        int x = hero.posX;
        Play.hold(Play.RIGHT, 3);
        // Three frames of walking move the hero 9 px, 3 px per frame.
        assertEquals(x + 9, hero.posX);
    }

    @Test
    public void c_theNewGameHasOnlyItsOwnSkillKeys() {
        assertArrayEquals("keys 7 and 9 of the last game are cleared", new int[] {4, 5, -1, -1}, GameScreen.skillHotkeys);
    }
}
