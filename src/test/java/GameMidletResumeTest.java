import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The emulator calls startApp again after every pause: once the first start has run
 * (launchCount 1), startApp only resumes and never builds GameView (and its licence check) again.
 */
public class GameMidletResumeTest {
    @Test
    public void startAppAfterTheFirstStartOnlyResumes() throws Exception {
        GameMidlet.launchCount = 1;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "GameMidlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet instanceof GameMidlet);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        Thread.sleep(500);
        assertNotNull("the MIDlet lives on", MIDletBridge.getMIDletContext(midlet));
        assertNull("no splash screen was made", Display.getDisplay(midlet).getCurrent());
        assertEquals(1, GameMidlet.launchCount);
        assertNull(GameMidlet.canvas);
    }
}
