package io.github.velbetra.rewinding.core;

import io.github.velbetra.rewinding.RewindingConstants;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-dimension in-memory record of recent block changes, kept in ring
 * buffers. Server-thread only.
 */
public final class BlockChangeLog {
    private final Map<ResourceKey<Level>, BlockChangeRingBuffer> buffers = new HashMap<>();
    /**
     * Set while a rewind writes blocks back, so those writes are not recorded as new changes.
     */
    private boolean replaying;
    private boolean recordingEnabled;

    /**
     * Records one real block change. No-op while a rewind is replaying or
     * recording is disabled; {@code oldState == newState} changes are
     * filtered out.
     */
    public void record(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        // Identity comparison is enough because block states are shared singletons.
        if (replaying || !recordingEnabled || oldState == newState) {
            return;
        }
        assert level.getServer().isSameThread();
        // Capacity is 262,144 (1 << 18) entries per dimension, fixed when the dimension's first
        // change is recorded.
        buffers.computeIfAbsent(level.dimension(), key -> new BlockChangeRingBuffer(RewindingConstants.RING_CAPACITY))
                .append(pos.asLong(), Block.getId(oldState), Block.getId(newState),
                        level.getGameTime());
    }

    public void beginReplay() {
        replaying = true;
    }

    public void endReplay() {
        replaying = false;
    }

    public void setRecordingEnabled(boolean enabled) {
        this.recordingEnabled = enabled;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    /** The buffer for a dimension, or null when nothing was recorded there. */
    public BlockChangeRingBuffer bufferFor(ResourceKey<Level> dimension) {
        return buffers.get(dimension);
    }

    /** Entries currently held for a dimension (0 when never recorded). */
    public int size(ResourceKey<Level> dimension) {
        BlockChangeRingBuffer buffer = buffers.get(dimension);
        return buffer == null ? 0 : buffer.size();
    }

    /** Game tick of the oldest live change for a dimension, or -1 when empty. */
    public long oldestTick(ResourceKey<Level> dimension) {
        BlockChangeRingBuffer buffer = buffers.get(dimension);
        return buffer == null ? -1L : buffer.oldestTick();
    }

    public void clear() {
        // Drops whole buffers; the next change in a dimension allocates a fresh one.
        buffers.clear();
    }
}
