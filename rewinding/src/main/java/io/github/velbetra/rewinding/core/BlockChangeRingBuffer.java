package io.github.velbetra.rewinding.core;

/**
 * Fixed-capacity, allocation-free ring of block changes. Parallel primitive
 * arrays, power-of-two capacity (bitwise index, no {@code %}). On
 * append-past-capacity the oldest entry is dropped.
 *
 * <p>Entries are appended in tick order, so {@link #popNewestIf} can step
 * backwards from the head and stop at a time horizon without scanning the
 * whole buffer.
 */
public final class BlockChangeRingBuffer {
    private final int capacity;
    private final int mask;
    private final long[] pos;
    private final int[] before;
    private final int[] after;
    private final long[] tick;

    /** Total changes appended minus pops, so size() == writeCursor - dropCursor. */
    private long writeCursor;
    private long dropCursor;

    public BlockChangeRingBuffer(int capacity) {
        // A power of two is required so that cursor & mask equals cursor modulo capacity; 0 and
        // negatives are rejected too.
        if (Integer.bitCount(capacity) != 1) {
            throw new IllegalArgumentException("capacity must be a power of two: " + capacity);
        }
        this.capacity = capacity;
        this.mask = capacity - 1;
        this.pos = new long[capacity];
        this.before = new int[capacity];
        this.after = new int[capacity];
        this.tick = new long[capacity];
    }

    /** Appends one change; drops the oldest on overflow. */
    public void append(long packedPos, int beforeId, int afterId, long gameTick) {
        int i = (int) (writeCursor & mask);
        pos[i] = packedPos;
        before[i] = beforeId;
        after[i] = afterId;
        tick[i] = gameTick;
        writeCursor++;
        // Once full, dropCursor trails writeCursor by exactly capacity, e.g. with capacity 4 the
        // fifth append moves dropCursor to 1.
        if (writeCursor - dropCursor > capacity) {
            dropCursor = writeCursor - capacity;
        }
    }

    public int size() {
        return (int) (writeCursor - dropCursor);
    }

    public int capacity() {
        return capacity;
    }

    /** Game tick of the oldest live entry, or -1 when empty. */
    public long oldestTick() {
        return size() == 0 ? -1L : tick[(int) (dropCursor & mask)];
    }

    /** Pops the newest entry into {@code out}; false when empty. */
    public boolean popNewest(BlockChangeCursor out) {
        if (writeCursor == dropCursor) {
            return false;
        }
        // Popping rewinds writeCursor, so the next append reuses this slot.
        writeCursor--;
        int i = (int) (writeCursor & mask);
        out.packedPos = pos[i];
        out.before = before[i];
        out.after = after[i];
        out.tick = tick[i];
        return true;
    }

    /** Pops the newest entry only while it is at or after {@code minTick}. */
    public boolean popNewestIf(long minTick, BlockChangeCursor out) {
        if (writeCursor == dropCursor) {
            return false;
        }
        int i = (int) ((writeCursor - 1) & mask);
        // Entries are in tick order, so the first older entry means everything below it is older
        // too.
        if (tick[i] < minTick) {
            return false;
        }
        return popNewest(out);
    }

    public void clear() {
        // Slots are not zeroed; only the live range is reset, which makes clearing O(1).
        dropCursor = writeCursor;
    }
}
