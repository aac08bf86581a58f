import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The real start (no Play) without /_bb: the gate refuses the splash, the MIDlet destroys itself
 * and no GameScreen is ever made.
 */
public class LicenceGateTest {
    @Test
    public void startWithoutLicenceDestroysTheMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "GameMidlet"});
        Field f = GameView.class.getDeclaredField("midlet");
        f.setAccessible(true);
        MIDlet midlet = (MIDlet) f.get(null);
        assertNotNull("GameMidlet.startApp built GameView", midlet);
        // The splash would end after 2048 ms of frames; wait well past it.
        Thread.sleep(3500);
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(midlet));
        assertNull("no GameScreen", GameMidlet.canvas);
        assertNull(GameMidlet.gameThread);
        assertEquals(-1, GameScreen.currentState);
    }
}
