/*
 * Drives the black market list and its offer dialog by key presses in a new game. It checks which
 * offers the list reaches, the states for showing an offer, sending, failing and showing a result,
 * and what a paid offer changes. Tests run in name order because the last one moves to map 7,
 * which would change the map for the others. After each test the counters reset, the screen
 * returns to idle and no offer is selected, so each test starts in the world. The paid test
 * registers a connection that accepts every message through MicroEmulator's connector registry and
 * removes it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * The black market (menuScreen 14) and its SMS offer dialog. The emulator has no SMS
 * gateway, so sends fail; the paid path registers a stand-in "sms" connection. The last test
 * walks on to map7.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlackMarketTest {
    @BeforeClass
    public static void play() throws Exception {
        Play.newGame();
    }

    @After
    public void backToTheWorld() {
        // Resetting the counters puts the market cursor back on entry 0 for the next test.
        GameScreen.resetCounters((byte) 0);
        Play.game.currentScreen = Play.game.stateIdle;
        Play.game.selectedOffer = -1;
    }

    static int screen() {
        return Play.game.currentScreen;
    }

    @Test
    public void rightSoftKeyListsOffersZeroToSevenAndFireShowsTheOffer() {
        // The right soft key opens the market directly from the world.
        Play.press(Play.SOFT_RIGHT);
        assertEquals(14, GameScreen.menuScreen);
        Play.paint();
        // Twelve presses of down stop at index 7, so the list does not wrap and holds offers 0 to
        // 7 here; four presses of up then leave offer 3.
        Play.press(Play.DOWN, 12);
        assertEquals("no 回村子 outside the combat maps", 7, GameScreen.counterB);
        Play.press(Play.UP, 4);
        Play.press(Play.FIRE);
        assertEquals(Play.game.stateShowOffer, screen());
        assertEquals(3, Play.game.selectedOffer);
        assertEquals(GameData.shopDialogs[3], MenuTest.scrolled());
        Play.paint();
        // Backing out of an offer returns to idle and clears the selection, while the market stays
        // open.
        Play.press(Play.SOFT_RIGHT);
        assertEquals(Play.game.stateIdle, screen());
        assertEquals(-1, Play.game.selectedOffer);
        assertEquals(14, GameScreen.menuScreen);
    }

    @Test
    public void failedSendOffersResendOrBack() {
        // The gold is noted so the test can show that a failed send changes nothing.
        int gold = GameScreen.gold;
        Play.press(Play.SOFT_RIGHT);
        Play.press(Play.FIRE);
        // The first fire opens offer 0 and the second asks to send it.
        Play.press(Play.FIRE);
        assertEquals(Play.game.stateSending, screen());
        Play.paint();
        // With no connection registered for sms the send fails within 5 tries, and the dialog asks
        // whether to send again.
        assertTrue(Play.until(() -> screen() == Play.game.stateSendFailed, 5));
        assertEquals("发送失败，是否重新发送?", MenuTest.scrolled());
        Play.paint();
        Play.press(Play.FIRE);
        assertEquals("resend", Play.game.stateSending, screen());
        assertTrue(Play.until(() -> screen() == Play.game.stateSendFailed, 5));
        // Giving up returns to idle with gold unchanged and no skill point added, offer 0 being
        // the skill-point offer.
        Play.press(Play.SOFT_RIGHT);
        assertEquals(Play.game.stateIdle, screen());
        assertEquals(gold, GameScreen.gold);
        assertEquals(0, GameScreen.skillPoints);
    }

    @Test
    public void keyZeroInTheWorldOpensTheSkillPointOffer() {
        // Key 0 in the world skips the list and shows offer 0 at once.
        Play.press(Canvas.KEY_NUM0);
        assertEquals(Play.game.stateShowOffer, screen());
        assertEquals(0, Play.game.selectedOffer);
        assertEquals(GameData.shopDialogs[0], MenuTest.scrolled());
    }

    @Test
    public void menuEntrySixOpensTheBlackMarket() {
        MenuTest.open(5);
        assertEquals(14, GameScreen.menuScreen);
        Play.press(Play.SOFT_RIGHT);
        // The right soft key returns from the market to menuScreen 2, from which entry six opened
        // it.
        assertEquals(2, GameScreen.menuScreen);
    }

    /** A phone whose SMS gateway accepts every message. */
    static final class Gateway implements ConnectorDelegate, MessageConnection {
        final List<String> sent = new ArrayList<String>();
        String payload;

        public Connection open(String name) {
            sent.add(name);
            return this;
        }

        public Connection open(String name, int mode) {
            return open(name);
        }

        public Connection open(String name, int mode, boolean timeouts) {
            return open(name);
        }

        public DataInputStream openDataInputStream(String name) throws IOException {
            throw new IOException();
        }

        public DataOutputStream openDataOutputStream(String name) throws IOException {
            throw new IOException();
        }

        public InputStream openInputStream(String name) throws IOException {
            throw new IOException();
        }

        public OutputStream openOutputStream(String name) throws IOException {
            throw new IOException();
        }

        public Message newMessage(String type) {
            return (TextMessage) text -> payload = text;
        }

        public void send(Message message) {
            sent.add(payload);
        }

        public void close() {
        }
    }

    @Test
    public void paidOfferAppliesItsRewardSavesAndSaysSo() throws Exception {
        // Starting at 5 gold makes the reward readable: 30005 means offer 3 added 30000.
        GameScreen.gold = 5;
        Gateway gateway = new Gateway();
        // Registering under sms routes sendSms's sms URLs here; the finally block unregisters it,
        // so later tests fail to send as before.
        ImplFactory.registerGCF("sms", gateway);
        try {
            Play.press(Play.SOFT_RIGHT);
            // Three presses of down move from offer 0 to offer 3.
            Play.press(Play.DOWN, 3);
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            assertTrue(Play.until(() -> screen() == Play.game.stateShowResult, 5));
        } finally {
            ImplFactory.unregistedGCF("sms", gateway);
        }
        // The first entry is the URL sendSms opens and the second is the message text.
        assertEquals("[sms://10600000, SMS_CODE_PLACEHOLDER]", gateway.sent.toString());
        assertEquals(30005, GameScreen.gold);
        assertEquals(GameData.purchaseMessages[3], MenuTest.scrolled());
        Play.paint();
        byte[] save = BaseCanvas.loadRecord("LEVEL9");
        assertNotNull(save);
        // Bytes 10 to 13 of the LEVEL9 record hold the gold as a big-endian int, as readInt reads
        // it.
        assertEquals(30005, new DataInputStream(new java.io.ByteArrayInputStream(save, 10, 4)).readInt());
        assertNotNull(BaseCanvas.loadRecord("LEVEL9OPTION"));
        // Fire closes the result and leaves the reward in place.
        Play.press(Play.FIRE);
        assertEquals(Play.game.stateIdle, screen());
        assertEquals(30005, GameScreen.gold);
    }

    @Test
    public void zReturnToVillageIsOfferedOnCombatMaps() {
        // Pressing right until the map id is 7, then waiting for the scene and the fade to go
        // idle, so that the soft key reaches the market.
        assertTrue(Play.until(() -> GameView.mapId == 7, 60, Play.RIGHT));
        assertTrue(Play.until(() -> GameView.isSceneIdle() && RandomUtil.getState() == RandomUtil.stateIdle, 100));
        Play.press(Play.SOFT_RIGHT);
        assertEquals(14, GameScreen.menuScreen);
        // On a combat map the list reaches index 8, the extra return-to-village entry.
        Play.press(Play.DOWN, 12);
        assertEquals(8, GameScreen.counterB);
        Play.press(Play.FIRE);
        assertEquals(GameData.shopDialogs[8], MenuTest.scrolled());
    }
}
