/**
 * The item bag: entries of an item id and a count, in the order the items were first added. A
 * count stays within 1 to 99; an entry goes when its count reaches 0. Like a Vector, the bag
 * grows past the capacity it starts with.
 */
public final class ByteStore {
    private byte[] ids;
    private byte[] counts;
    private int size;

    public ByteStore(int capacity) {
        ids = new byte[capacity];
        counts = new byte[capacity];
    }

    public void clear() {
        size = 0;
    }

    /**
     * Adds one of itemId; false when its count is already 99.
     */
    public boolean add(int itemId) {
        int index = indexOf(itemId);
        if (index >= 0) {
            if (counts[index] >= 99) {
                return false;
            }
            counts[index]++;
            return true;
        }
        if (size == ids.length) {
            grow(size * 2);
        }
        ids[size] = (byte) itemId;
        counts[size] = 1;
        size++;
        return true;
    }

    /**
     * The item id at index, or 127 when no entry is there.
     */
    public int get(int index) {
        return index >= 0 && index < size ? ids[index] : 127;
    }

    public int getCount(int index) {
        return index >= 0 && index < size ? counts[index] : 0;
    }

    public int indexOf(int itemId) {
        for (int i = 0; i < size; i++) {
            if (ids[i] == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses up one item of the entry at index.
     */
    public void remove(int index) {
        if (--counts[index] > 0) {
            return;
        }
        size--;
        System.arraycopy(ids, index + 1, ids, index, size - index);
        System.arraycopy(counts, index + 1, counts, index, size - index);
    }

    public int size() {
        return size;
    }

    /**
     * The entry count, then an id and a count byte per entry.
     */
    public byte[] serialize() {
        byte[] data = new byte[1 + size * 2];
        data[0] = (byte) size;
        for (int i = 0; i < size; i++) {
            data[1 + i * 2] = ids[i];
            data[2 + i * 2] = counts[i];
        }
        return data;
    }

    public void deserialize(byte[] data) {
        size = data[0];
        grow(size);
        for (int i = 0; i < size; i++) {
            ids[i] = data[1 + i * 2];
            counts[i] = data[2 + i * 2];
        }
    }

    private void grow(int capacity) {
        if (capacity > ids.length) {
            byte[] moreIds = new byte[capacity];
            byte[] moreCounts = new byte[capacity];
            System.arraycopy(ids, 0, moreIds, 0, ids.length);
            System.arraycopy(counts, 0, moreCounts, 0, counts.length);
            ids = moreIds;
            counts = moreCounts;
        }
    }
}
