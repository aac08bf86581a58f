import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * 退出游戏 on the title menu ends the MIDlet: exitGame -> GameMidlet.destroyApp ->
 * BaseCanvas.release (the loop ends and its last act, update, releases the sounds), then
 * notifyDestroyed. The game's own loop runs here, as on the phone.
 */
public class ExitGameTest {
    @Test
    public void exitOnTheTitleEndsTheMidlet() throws Exception {
        Play.start();
        assertTrue(Play.until(() -> GameScreen.loadStep == 1, 200));
        Play.press(Play.SOFT_LEFT);
        assertTrue(Play.until(() -> GameScreen.currentState == 2, 200));
        Play.press(Play.LEFT);
        assertEquals("退出游戏", GameData.uiTexts[67 + GameScreen.titleSelection]);
        SoundTest.recordSounds();
        assertNotNull(MIDletBridge.getMIDletContext(BaseCanvas.midlet));

        Thread loop = new Thread(Play.game);
        loop.setDaemon(true);
        loop.start();
        Play.game.keyPressed(Play.FIRE);
        Play.game.keyReleased(Play.FIRE);
        loop.join(3000);
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(BaseCanvas.midlet));
        assertFalse("the game loop ends", loop.isAlive());
        assertTrue("update released the sounds", SoundTest.calls.contains("0:close"));
        assertNull(GameScreen.players[0]);
    }
}
