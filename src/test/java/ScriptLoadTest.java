/*
 * Tests the block format loadScript reads: a count byte, then for each entry a length byte and
 * that many data bytes. Entries pile up in ScriptRunner's static buffers (scriptOffsets,
 * scriptData, entryCount), which the tests read by reflection. The @Before call to clearBuffers
 * empties them, so every test starts at entry index 0 and data offset 0.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** ScriptRunner.loadScript: object-script pages append until clearBuffers, within fixed limits. */
public class ScriptLoadTest {
    @Before
    public void clear() {
        ScriptRunner.clearBuffers();
    }

    /** count entries, each of len bytes of value v. */
    private static byte[] pages(int count, int len, int v) {
        // 1 count byte plus, per entry, 1 length byte and len data bytes; pages(1, 255, i) is 257
        // bytes.
        byte[] b = new byte[1 + count * (1 + len)];
        b[0] = (byte) count;
        for (int i = 0, p = 1; i < count; i++) {
            b[p++] = (byte) len;
            for (int k = 0; k < len; k++) {
                b[p++] = (byte) v;
            }
        }
        return b;
    }

    /**
     * The buffers are private static fields, so they are read by name and f.get(null) needs no
     * instance.
     */
    private static Object get(String name) throws Exception {
        Field f = ScriptRunner.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void entriesAppendUntilClearAndTheFirstNewIndexIsReturned() throws Exception {
        // Two entries, {11} and {12, 13}, go in as indices 0 and 1, so the next block's single
        // entry becomes index 2.
        assertEquals(0, ScriptRunner.loadScript(new byte[] {2, 1, 11, 2, 12, 13}));
        assertEquals(2, ScriptRunner.loadScript(new byte[] {1, 3, 21, 22, 23}));
        short[] offsets = (short[]) get("scriptOffsets");
        byte[] data = (byte[]) get("scriptData");
        // Only data bytes are stored, back to back: 11 at offset 0 and 12, 13 at offsets 1 and 2.
        // The entry added second therefore starts at offset 3.
        assertEquals(3, offsets[2]);
        assertEquals(21, data[offsets[2]]);
        assertEquals(12, data[offsets[1]]);
        assertEquals(3, ((Short) get("entryCount")).intValue());
        ScriptRunner.clearBuffers();
        assertEquals(0, ScriptRunner.loadScript(new byte[] {1, 1, 31}));
        assertEquals(31, ((byte[]) get("scriptData"))[0]);
    }

    @Test
    public void aCountAbove127LoadsNothing() throws Exception {
        ScriptRunner.loadScript(pages(1, 2, 7));
        byte[] b = pages(1, 2, 9);
        // The count byte becomes -56, and the test expects the block to add no entry.
        b[0] = (byte) 200;
        ScriptRunner.loadScript(b);
        assertEquals(1, ((Short) get("entryCount")).intValue());
        assertEquals(1, ScriptRunner.loadScript(pages(1, 1, 5)));
    }

    @Test
    public void holds4096BytesAnd255EntriesAndThrowsPastThem() {
        // Sixteen 255-byte entries fill 4080 bytes, and 16 more make exactly 4096, so one further
        // byte must throw.
        for (int i = 0; i < 16; i++) {
            ScriptRunner.loadScript(pages(1, 255, i));
        }
        ScriptRunner.loadScript(pages(1, 16, 1));
        try {
            ScriptRunner.loadScript(pages(1, 1, 1));
            fail("byte 4097 loaded");
        } catch (RuntimeException expected) {
        }
        ScriptRunner.clearBuffers();
        // Two blocks of 127 empty entries use indices 0 to 253. The third load gets 254, read
        // unsigned through the mask, and one more entry would be the 256th.
        ScriptRunner.loadScript(pages(127, 0, 0));
        ScriptRunner.loadScript(pages(127, 0, 0));
        assertEquals("a byte, as page numbers are", 254, ScriptRunner.loadScript(pages(1, 0, 0)) & 0xFF);
        try {
            ScriptRunner.loadScript(pages(1, 0, 0));
            fail("entry 256 loaded");
        } catch (RuntimeException expected) {
        }
    }
}
