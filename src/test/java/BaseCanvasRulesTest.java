/*
 * Exercises BaseCanvas's input and record rules through the running game. It checks each key's
 * mask, the one-frame life of a press against the held state, clearKeys, the soft-key swap that
 * leftHanded controls, and saving and loading record stores. Before each test the logic is halted
 * and leftHanded set. Afterwards both are restored, so later tests see a running game with the
 * menu on the left soft key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on in BaseCanvas: key masks, pressed versus held, clearKeys, records.
 * The canvas is halted while keys are checked, so frames latch keys but run no game logic.
 */
public class BaseCanvasRulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
    }

    @Before
    public void haltLogic() {
        // With halted set updateLogic does nothing, so each frame only moves the latched keys into
        // the frame's presses.
        BaseCanvas.halted = true;
        BaseCanvas.leftHanded = true;
    }

    @After
    public void releaseAll() {
        BaseCanvas.leftHanded = true;
        BaseCanvas.halted = false;
    }

    /** Presses and releases the key, runs a frame and gives the mask the frame saw pressed. */
    private static int mask(int keyCode) {
        // The presses are read bit by bit over bits 0 to 20, up to 0x100000, the highest mask
        // keyMask gives. The extra frame then empties the presses, so the next call sees only its
        // own key.
        Play.press(keyCode);
        int seen = 0;
        for (int bit = 0; bit < 21; bit++) {
            if (BaseCanvas.isKeyPressed(1 << bit)) {
                seen |= 1 << bit;
            }
        }
        Play.frames(1);
        return seen;
    }

    @Test
    public void keysBecomeTheirMasks() {
        // Keys 1 to 9 shift 0x20 left by key minus 1, so key 9 gives 0x20 << 8 = 0x2000; key 5 is
        // checked apart because it also carries fire.
        assertEquals(0x10, mask(Canvas.KEY_NUM0));
        int[] digits = {Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9};
        int[] masks = {0x20, 0x40, 0x80, 0x100, 0x400, 0x800, 0x1000, 0x2000};
        for (int i = 0; i < digits.length; i++) {
            assertEquals("key " + (char) digits[i], masks[i], mask(digits[i]));
        }
        // 0x20 << 4 gives 0x200, and keyMask adds the fire bit for 5.
        assertEquals("5 is also fire", 0x200 | 0x100000, mask(Canvas.KEY_NUM5));
        assertEquals(0x4000, mask(Canvas.KEY_STAR));
        assertEquals(0x8000, mask(Canvas.KEY_POUND));
        assertEquals(1, mask(Play.UP));
        assertEquals(2, mask(Play.DOWN));
        assertEquals(4, mask(Play.LEFT));
        assertEquals(8, mask(Play.RIGHT));
        assertEquals(0x100000, mask(Play.FIRE));
        // With leftHanded set, the left soft key keeps 0x10000.
        assertEquals(0x10000, mask(Play.SOFT_LEFT));
        assertEquals(0x20000, mask(Play.SOFT_RIGHT));

        Play.press(Play.SOFT_LEFT);
        assertTrue("left soft key confirms", BaseCanvas.isConfirmPressed());
        // Each press's frame replaces the last frame's presses, so after the right soft key
        // confirm is no longer reported.
        Play.press(Play.FIRE);
        assertTrue("fire confirms", BaseCanvas.isConfirmPressed());
        assertFalse(BaseCanvas.isBackPressed());
        Play.press(Play.SOFT_RIGHT);
        assertTrue("right soft key goes back", BaseCanvas.isBackPressed());
        assertFalse(BaseCanvas.isConfirmPressed());

        // With leftHanded cleared, keyMask's comparison flips and the two soft keys trade masks.
        BaseCanvas.leftHanded = false;
        assertEquals("soft keys swap", 0x20000, mask(Play.SOFT_LEFT));
        assertEquals(0x10000, mask(Play.SOFT_RIGHT));
    }

    @Test
    public void aPressShowsForOneFrameAndHeldKeysWhileDown() {
        // keyPressed is called without a release, so the key stays in heldKeys across frames.
        Play.game.keyPressed(Play.UP);
        Play.frames(1);
        assertTrue(BaseCanvas.isKeyPressed(1));
        assertTrue(BaseCanvas.isAnyKeyPressed());
        // latchedKeys was zeroed by the last frame, so this frame has no presses while the key is
        // still held.
        Play.frames(1);
        assertFalse("a press shows for one frame only", BaseCanvas.isKeyPressed(1));
        assertTrue("held while down", BaseCanvas.isHeld(1));
        Play.game.keyReleased(Play.UP);
        Play.frames(1);
        assertFalse(BaseCanvas.isHeld(1));
        assertFalse(BaseCanvas.isAnyKeyPressed());

        // Pressed and released between two frames: the next frame still sees it, once.
        Play.press(Play.DOWN);
        // isHeld ORs in the frame's presses, so a key released before the frame still counts as
        // held for that frame.
        assertTrue(BaseCanvas.isKeyPressed(2));
        assertTrue(BaseCanvas.isHeld(2));
        // clearKeys zeroes only the presses; as the key is already out of heldKeys, isHeld turns
        // false too.
        BaseCanvas.clearKeys();
        assertFalse("clearKeys drops the frame's presses", BaseCanvas.isAnyKeyPressed());
        assertFalse(BaseCanvas.isHeld(2));
    }

    @Test
    public void recordsReadBackAndMissingStoresGiveNull() throws Exception {
        // The first save adds record 1 and the next one overwrites it with setRecord, so the store
        // keeps a single record.
        BaseCanvas.saveRecord(new byte[] {1, 2, 3}, "T1REC");
        assertArrayEquals(new byte[] {1, 2, 3}, BaseCanvas.loadRecord("T1REC"));
        BaseCanvas.saveRecord(new byte[] {9, 8}, "T1REC");
        assertArrayEquals("a second save replaces record 1", new byte[] {9, 8}, BaseCanvas.loadRecord("T1REC"));
        assertEquals(1, RecordStore.openRecordStore("T1REC", false).getNumRecords());

        // Opening without create fails for a missing store, and loadRecord turns the exception
        // into null.
        assertNull("no such store", BaseCanvas.loadRecord("T1NONE"));
        // An empty store has no records, so loadRecord gives null without reading record 1.
        RecordStore.openRecordStore("T1EMPTY", true).closeRecordStore();
        assertNull("a store without records", BaseCanvas.loadRecord("T1EMPTY"));
    }
}
