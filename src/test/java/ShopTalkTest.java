import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The way into the shop: walking through map1's south door into the village and talking to the
 * shopkeeper opens the shop. A class of its own, because a fault in the shopkeeper's script can
 * spin a frame forever; the timeout then fails this test alone.
 */
public class ShopTalkTest {
    @Test(timeout = 30000)
    public void talkingToTheShopkeeperOpensTheShopMenu() throws Exception {
        Play.newGame();
        assertTrue(Play.until(() -> GameView.mapId == 0, 100, Play.DOWN));
        assertTrue(Play.until(() -> GameView.isSceneIdle() && RandomUtil.getState() == RandomUtil.stateIdle, 200));
        Play.press(Play.FIRE);
        assertEquals(8, GameScreen.menuScreen);
        assertTrue(Play.until(() -> GameScreen.dialogPhase == 2, 10));
        assertEquals(GameData.uiTexts[43], GameScreen.dialogLines[0]); // 购买道具
        assertEquals(5, GameScreen.dialogLines.length);
        Play.paint();
    }
}
