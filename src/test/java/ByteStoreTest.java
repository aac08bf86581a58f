/*
 * Checks ByteStore as a bag of item ids with counts: one id stacks up to 99, kinds beyond the
 * constructor's capacity are still accepted, removal takes one from a stack and drops the entry
 * once it is empty, and the serialized form rebuilds the same contents.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The item bag: stacking, capacity, removal and its save form. */
public class ByteStoreTest {
    /**
     * JUnit builds a new test instance per test method, so each test starts with an empty bag of
     * capacity 10.
     */
    private final ByteStore bag = new ByteStore(10);

    @Test
    public void stackStopsAt99AndTheBagGrowsPastItsCapacity() {
        for (int i = 0; i < 99; i++) {
            assertTrue(bag.add(5));
        }
        // The 100th add of id 5 is refused and the count stays at 99.
        assertFalse(bag.add(5));
        assertEquals(99, bag.getCount(0));
        for (int id = 6; id < 15; id++) {
            assertTrue(bag.add(id));
        }
        // Ten kinds (5 to 14) fill the capacity, yet kind 15 still goes in at index 10.
        assertTrue("an 11th kind is added", bag.add(15));
        assertEquals(10, bag.indexOf(15));
        assertEquals(11, bag.size());
        assertTrue("a kind already held still stacks", bag.add(6));
        assertEquals(2, bag.getCount(1));
    }

    @Test
    public void removeUsesOneThenDropsTheEntryAndLaterOnesMoveUp() {
        bag.add(3);
        bag.add(3);
        bag.add(7);
        bag.add(9);
        bag.remove(0);
        assertEquals(1, bag.getCount(0));
        assertEquals(3, bag.get(0));
        bag.remove(0);
        assertEquals(2, bag.size());
        assertEquals(7, bag.get(0));
        assertEquals(9, bag.get(1));
        assertEquals(1, bag.indexOf(9));
        assertEquals(-1, bag.indexOf(3));
        // An index past the last entry reads as id 127 with count 0.
        assertEquals("an empty index", 127, bag.get(2));
        assertEquals(0, bag.getCount(2));
    }

    @Test
    public void serializeRoundTrip() {
        bag.add(17);
        bag.add(0);
        bag.add(0);
        ByteStore copy = new ByteStore(10);
        copy.add(4);
        copy.add(5);
        copy.add(6);
        // Deserializing replaces the copy's three entries rather than adding to them, so the size
        // is 2, not 5.
        copy.deserialize(bag.serialize());
        assertEquals(2, copy.size());
        assertEquals(17, copy.get(0));
        assertEquals(0, copy.get(1));
        assertEquals(2, copy.getCount(1));
        assertEquals(127, copy.get(2));
        assertArrayEquals(bag.serialize(), copy.serialize());
    }
}
