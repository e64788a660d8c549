package io.github.velbetra.rewinding.rewind;

import io.github.velbetra.rewinding.save.SnapshotManifest;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Snapshot of one rewind. The arrays are parallel: entry i of pos, before, after and tick
 * describes one logged change, and only indices below count are read.
 */
final class RewindJob {
    final long[] pos;
    final int[] before;
    final int[] after;
    final long[] tick;
    final int count;
    final ResourceKey<Level> dimension;
    final UUID initiatorUuid;

    /**
     * Next main-queue index to process. It only moves forward; blocked events move into
     * deferredByPos instead.
     */
    int cursor;
    // Per-block FIFO of main-queue indices that could not be applied yet;
    // later events for the same block wait behind them.
    final Map<Long, ArrayDeque<Integer>> deferredByPos = new HashMap<>();
    // Per-block tick at which deferral started (escape hatch: lift a blocking
    // entity after 60 ticks without progress rather than deferring forever).
    final Map<Long, Integer> deferredSinceTick = new HashMap<>();
    // Incremented once per executed tick. Batches are sized so the main
    // queue drains within about 60 ticks.
    int elapsedTicks;
    // Positions changed by this job; their neighbours are updated in finish().
    final LongSet touched = new LongOpenHashSet();

    /**
     * Outcome counters reported to the initiator in finish(). An event counts once, as either
     * applied or skipped.
     */
    int applied;
    int skippedUnloaded;
    int skippedConflict;
    /**
     * Counts every entity moved aside, including ones liftEntity found no free space for.
     */
    int lifted;

    // Optional block-entity content restore, applied in finish().
    List<RewindScheduler.BlockEntityRestore> blockEntityRestores;
    // Optional player-state restore, applied once after the log has been replayed.
    SnapshotManifest.PlayerState playerStateRestore;

    RewindJob(long[] pos, int[] before, int[] after, long[] tick, int count,
              ResourceKey<Level> dimension, UUID initiatorUuid) {
        this.pos = pos;
        this.before = before;
        this.after = after;
        this.tick = tick;
        this.count = count;
        this.dimension = dimension;
        this.initiatorUuid = initiatorUuid;
    }

    /**
     * Both the main queue and every per-block deferral queue must be empty, so a job never
     * finishes while an event is still waiting.
     */
    boolean isDone() { return cursor >= count && deferredByPos.isEmpty(); }
    int remainingMainEvents() { return count - cursor; }
    int totalEvents() { return count; }
}
