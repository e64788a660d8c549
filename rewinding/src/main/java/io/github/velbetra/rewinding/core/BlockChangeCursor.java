package io.github.velbetra.rewinding.core;

/** Mutable out-parameter so reverse iteration allocates nothing (hot path). */
public final class BlockChangeCursor {
    /**
     * Fields are overwritten on every pop; copy them out before the next call.
     */
    public long packedPos;
    public int before;
    public int after;
    public long tick;
}
