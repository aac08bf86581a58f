/*
 * Builds object-script pages into one loadScript block, starts the caller's moveTracker on page 0
 * and runs it once. Each test then checks the entity fields the opcodes changed, and where the
 * tracker stopped (pageNumber, resumePos). Buffers are cleared before each test, so page numbers
 * match the order in which pages are loaded.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** ScriptRunner.execute on an object's pages: page jumps, calls and returns, sprite and turns. */
public class ScriptRunTest {
    /**
     * JUnit makes a new instance for each test, so each test gets an entity with default fields.
     */
    private final GameEntity caller = new GameEntity();

    @Before
    public void clear() {
        ScriptRunner.clearBuffers();
    }

    /** Loads the pages in one loadScript block. */
    private static void load(byte[]... pages) {
        int size = 1;
        for (byte[] page : pages) {
            size += 1 + page.length;
        }
        byte[] b = new byte[size];
        b[0] = (byte) pages.length;
        for (int i = 0, p = 1; i < pages.length; i++) {
            b[p++] = (byte) pages[i].length;
            System.arraycopy(pages[i], 0, b, p, pages[i].length);
            p += pages[i].length;
        }
        ScriptRunner.loadScript(b);
    }

    /**
     * Takes ints so that operands above 127, such as 130 or 255, can be written as they read; the
     * cast wraps them to negative bytes.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private void run() {
        caller.moveTracker.start((byte) 0);
        caller.moveTracker.execute(caller);
    }

    @Test
    public void goToPageResumesAtItsPositionOperand() {
        // 19 page 1 position 2; page 1 yields at 0 and 1, and sets aiState 9 at 2.
        load(bytes(19, 1, 2), bytes(22, 22, 3, 9, 22));
        // Page 1 runs 3, 9 at positions 2 and 3, then yields on the 22 at position 4. resumePos 5
        // shows the tracker stops just past the yield, and that positions 0 and 1 never ran.
        run();
        assertEquals(9, caller.aiState);
        assertEquals(1, caller.moveTracker.pageNumber);
        assertEquals(5, caller.moveTracker.resumePos);
    }

    @Test
    public void callReachesPagesPast127AndReturnsToPositionsPast127() {
        // Page 0 jumps to position 128, calls page 130 there and goes on at 130 after the return.
        byte[] page0 = new byte[133];
        page0[0] = 8;
        page0[1] = 127;
        // At position 128, 20 with operand 130 calls page 130. On return, 3, 9 runs at 130 and
        // 131, and the yield at 132 leaves resumePos at 133, a byte value masked here.
        System.arraycopy(bytes(20, 130, 3, 9, 22), 0, page0, 128, 5);
        // A block's count byte holds at most 127 entries, so this block holds pages 0 to 126. The
        // next load adds 127 to 129 as empty pages and puts {3, 5, 21} at page 130.
        byte[][] first = new byte[127][];
        first[0] = page0;
        for (int i = 1; i < 127; i++) {
            first[i] = new byte[0];
        }
        load(first);
        load(new byte[0], new byte[0], new byte[0], bytes(3, 5, 21));
        run();
        // Page 130 sets aiState 5 before its 21. The final 9 shows the caller's own bytes ran
        // after the return, and pageNumber 0 shows the return went back to page 0.
        assertEquals(9, caller.aiState);
        assertEquals(0, caller.moveTracker.pageNumber);
        assertEquals(133, caller.moveTracker.resumePos & 0xFF);
    }

    @Test
    public void sprite255MeansNoSprite() {
        // Operand 255 is stored as the byte -1, which the entity keeps as spriteIndex -1 with no
        // sprite object.
        load(bytes(2, 255, 22));
        run();
        assertEquals(-1, caller.spriteIndex);
        assertNull(caller.sprite);
    }

    @Test
    public void turnOpcodesTurnFacingAndVelocityAQuarter() {
        // Opcode 5 turns direction 4 to 6 and rotates the velocity a quarter: (0, 256) becomes
        // (-256, 0).
        caller.setDirection((byte) 4);
        caller.velY = 256;
        load(bytes(5, 22));
        run();
        assertEquals("south turns west", 6, caller.getDirection());
        assertEquals(-256, caller.velX);
        assertEquals(0, caller.velY);
    }
}
