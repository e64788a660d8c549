package io.github.velbetra.rewinding.rewind;

import io.github.velbetra.rewinding.Rewinding;
import io.github.velbetra.rewinding.RewindingConstants;
import io.github.velbetra.rewinding.RewindingState;
import io.github.velbetra.rewinding.network.RewindingPayloads;
import io.github.velbetra.rewinding.save.PlayerStateCodec;
import io.github.velbetra.rewinding.save.SnapshotManifest;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Bounded-tick rewind. Every tick:
 *   1. Retry deferred events whose predecessor was blocked by an entity.
 *   2. Pull new main-queue work within the tick budget.
 *   3. On completion, update neighbours, apply restores and notify the initiator.
 *
 * Each tick's batch is sized so the main queue drains within about 60 ticks,
 * capped at 256 events per tick. Particles and sounds are limited to the
 * first 8 applications per tick so heavy rewinds don't swamp the client.
 *
 * Spreads a big revert across server ticks to avoid a lag hitch.
 *
 * <p>Two budgets are managed per tick (target: the job fully drains within
 * {@link #TARGET_TICKS}, so giant jobs speed up instead of taking forever):
 * <ul>
 *   <li>block events per tick — derived from the remaining event count and ticks left;</li>
 *   <li>particle/sound effects per tick — a small fixed cap, so a huge revert
 *       never emits thousands of particles in one tick.</li>
 * </ul>
 *
 * <p>Replay is geometric and player-blind: every block change goes through
 * {@code ServerLevel.setBlock}, with {@code updateNeighborsAt} for every touched
 * block once the job is done. Blocks currently occupied by a living entity are
 * retried later (up to ~3s) and then the entity is lifted up to 8 blocks, so
 * the player is never trapped in terrain.
 */
public final class RewindScheduler {

    /**
     * Both the main-pass pacing target and the deferred-event wait before force-lifting entities;
     * changing it changes both.
     */
    private static final int TARGET_TICKS = 60;

    /**
     * Flags passed to setBlock for every replayed change.
     */
    /**
     * The flag set every replayed block change is applied with. Neighbor
     * updates for the touched blocks are fired separately in {@code finish()}.
     */
    private static final int REPLAY_FLAGS = 818;

    /**
     * At most one job at a time. start and startRestore refuse while this is non-null.
     */
    private RewindJob activeJob;

    public boolean hasActiveJob() {
        return activeJob != null;
    }

    /* Progress of the active job, or 0 when no job is running. */
    public int activeJobApplied() {
        return activeJob == null ? 0 : activeJob.applied;
    }

    public int activeJobTotal() {
        return activeJob == null ? 0 : activeJob.totalEvents();
    }

    /**
     * Only one job runs at a time, and a second start is refused rather than queued. The arrays
     * are kept as given, so the caller must not change them afterwards.
     */
    /** @return false if a job is already running (single-rollback-at-a-time). */
    public boolean start(ResourceKey<Level> dimension,
                         long[] pos, int[] before, int[] after, long[] tick,
                         int count, UUID initiatorUuid) {
        // The arrays are taken as given. Events are replayed in index order, and count bounds how
        // many are read.
        if (activeJob != null) {
            return false;
        }
        activeJob = new RewindJob(pos, before, after, tick, count, dimension, initiatorUuid);
        return true;
    }

    /**
     * Same bounded loop as {@link #start}; the block-entity restores and the
     * optional player-state restore are applied on completion.
     */
    /**
     * Like {@link #start}, but also settles {@code blockEntityRestores}
     * (block entities' state) and {@code playerStateRestore} (the player's own
     * vitals/inventory/effects/position) once the geometric block replay has
     * fully finished, before the initiator gets the final report.
     */
    public boolean startRestore(ResourceKey<Level> dimension, long[] pos, int[] before,
                                int[] after, long[] tick, int count,
                                UUID initiatorUuid,
                                List<BlockEntityRestore> blockEntityRestores,
                                SnapshotManifest.PlayerState playerStateRestore) {
        if (activeJob != null) {
            return false;
        }
        RewindJob job = new RewindJob(pos, before, after, tick, count, dimension, initiatorUuid);
        // Either field may stay null; finish skips whichever is absent.
        job.blockEntityRestores = blockEntityRestores;
        job.playerStateRestore = playerStateRestore;
        activeJob = job;
        return true;
    }

    /** Block-entity data to restore at a position, plus the state id the
     *  block there must hold for the data to be applied. */
    /**
     * A block entity's target state. {@code expectedStateId} is re-checked
     * against the live world at finish() time, like the replay's own
     * {@code after[]} conflict check — if the position's block has changed by
     * then, the tag is dropped rather than forced onto an unrelated block.
     */
    public record BlockEntityRestore(BlockPos pos, CompoundTag tag, int expectedStateId) {}

    /** Drop the active job without finishing it. */
    public void dropActiveJob() {
        // Blocks already changed stay changed, and finish does not run, so there are no neighbor
        // updates, block-entity or player restores, or final report.
        activeJob = null;
    }

    public void tick(MinecraftServer server) {
        RewindJob job = activeJob;
        if (job == null) {
            return;
        }
        RewindingState state = RewindingState.get(server);
        // A missing state or dimension drops the job silently, without finish(), so no restores or
        // notice happen.
        if (state == null) {
            // Without state, replay mode cannot be entered, so the job is abandoned rather than
            // left waiting forever.
            activeJob = null;
            return;
        }
        ServerLevel level = server.getLevel(job.dimension);
        if (level == null) {
            activeJob = null;
            return;
        }

        // Counts from 1 on the job's first tick. It drives the batch size, the retry windows and
        // the progress cadence.
        job.elapsedTicks++;
        // Changes made here are marked as replay in the log. Particle effects
        // are gated to the first few applications per tick.
        // An array so retryDeferred and the main pass draw from one shared budget of 8 effects per
        // tick.
        int[] effectsBudget = {RewindingConstants.MAX_EFFECTS_PER_TICK};

        // Replay mode is held across both passes; try/finally so an exception
        // halfway through this tick cannot leave it open.
        // endReplay sits in the finally block so an exception cannot leave the log stuck in replay
        // mode.
        state.log().beginReplay();
        try {
            // Retry previously-blocked events first (players have moved on by
            // now), lifting after the retry window so no job wedges forever.
            // Deferred events run first, so older events for a block go before any new main-queue
            // event at the same position.
            retryDeferred(level, job, effectsBudget);

            // Main pass: adaptive per-tick event budget.
            // Spread the remaining events over the rest of the 60-tick budget.
            if (job.cursor < job.count) {
                // Example: 600 events left at tick 1 gives 59 ticks remaining and a batch of
                // ceil(600/59) = 11. From tick 59 on, remainingTicks stays at 1, so each tick
                // takes up to 256 events until the queue is empty.
                // Once TARGET_TICKS have passed, the divisor stays at 1, so all remaining events
                // are requested at once (still capped below).
                int remainingTicks = Math.max(1, TARGET_TICKS - job.elapsedTicks);
                // Example: 600 remaining events on tick 1 gives ceil(600/59) = 11 events this
                // tick.
                // The cap of 256 means jobs above about 15k events cannot finish within
                // TARGET_TICKS. The floor of 1 guarantees progress.
                int batch = Math.clamp(
                        (long) Math.ceil((double) job.remainingMainEvents() / remainingTicks),
                        1, RewindingConstants.MAX_EVENTS_PER_TICK);
                for (int i = 0; i < batch && job.cursor < job.count; i++) {
                    // The cursor moves forward even when the event is deferred, so the event is
                    // never pulled from the main queue twice.
                    int idx = job.cursor++;
                    // FIFO per position: never overtake a deferred predecessor.
                    // A later event at an already-blocked position must queue behind the earlier
                    // ones. Applying it now would break the after[] conflict check ordering.
                    if (job.deferredByPos.containsKey(job.pos[idx])) {
                        deferEvent(job, idx);
                        continue;
                    }
                    boolean withEffects = effectsBudget[0] > 0;
                    boolean resolved = applyEvent(level, job, idx, withEffects, false);
                    // Only effect-producing applications use up the budget. Skipped events
                    // return true and also use it when effects were allowed.
                    if (resolved && withEffects) {
                        effectsBudget[0]--;
                    }
                    if (!resolved) {
                        deferEvent(job, idx); // occupied — retry later
                    }
                }
            }
        } finally {
            state.log().endReplay();
        }

        // Done only when the cursor is exhausted and every deferred queue has drained.
        // Completion is checked after the work, so a job with count 0 finishes on its first tick.
        if (job.isDone()) {
            // finish()'s own block changes also run in replay mode.
            state.log().beginReplay();
            try {
                finish(server, level, job);
                // Cleared only after finish returns, so the job is reported once.
                activeJob = null;
            } finally {
                state.log().endReplay();
            }
            return;
        }

        // Progress update every 20 ticks.
        if (job.elapsedTicks % RewindingConstants.PROGRESS_REPORT_INTERVAL_TICKS == 0) {
            ServerPlayer initiator = findPlayer(server, job.initiatorUuid);
            if (initiator != null) {
                ServerPlayNetworking.send(initiator, RewindingPayloads.ActionResult.overlayOf(
                        true, "rewinding.msg.rewind_progress",
                        job.applied, job.totalEvents()));
            }
        }
    }

    /**
     * Per block: apply queued events in FIFO order until one is blocked. A
     * blocked head waits for its entity, or the entity is force-lifted once
     * the block has made no progress for 60 ticks.
     */
    private void retryDeferred(ServerLevel level, RewindJob job, int[] effectsBudget) {
        if (job.deferredByPos.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Long, ArrayDeque<Integer>>> it = job.deferredByPos.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, ArrayDeque<Integer>> entry = it.next();
            long posKey = entry.getKey();
            ArrayDeque<Integer> queue = entry.getValue();
            // A position without a recorded start counts as blocked since now, so it cannot
            // force-lift this tick.
            // A missing entry counts as starting now, which keeps forceLift off.
            int since = job.deferredSinceTick.getOrDefault(posKey, job.elapsedTicks);
            // Example: deferred at tick 5, force-lift starts at tick 65.
            // The lift is forced only after 60 executed ticks with no progress on this block.
            boolean forceLift = job.elapsedTicks - since >= TARGET_TICKS; // ~3s window exhausted

            boolean progressed = false;
            while (!queue.isEmpty()) {
                // Same effects gate as the main pass — a big retry must not blow
                // the per-tick particle/sound budget.
                boolean withEffects = effectsBudget[0] > 0;
                boolean resolved = applyEvent(level, job, queue.peekFirst(), withEffects, forceLift);
                if (!resolved) {
                    // Stop at the first unresolved event so this position's queue keeps its order.
                    // Stop at the first blocked event so later events for this block never overtake
                    // it.
                    break;
                }
                if (withEffects) {
                    effectsBudget[0]--;
                }
                queue.pollFirst();
                progressed = true;
            }
            if (queue.isEmpty()) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the map.
                it.remove();
                job.deferredSinceTick.remove(posKey);
            } else if (progressed) {
                // partially drained — restart this position's blocked window
                // Moved along: restart the stall clock.
                job.deferredSinceTick.put(posKey, job.elapsedTicks);
            }
        }
    }

    /**
     * Buckets a would-be-deferred event by its position, so later events at the
     * same position keep their order behind it.
     */
    private void deferEvent(RewindJob job, int idx) {
        long p = job.pos[idx];
        job.deferredByPos.computeIfAbsent(p, k -> new ArrayDeque<>()).addLast(idx);
        // putIfAbsent keeps the earliest blocked tick, so more events joining the queue don't
        // extend the wait.
        // putIfAbsent keeps the earliest stall tick, so adding more events behind a blocked head
        // does not delay the forced lift.
        job.deferredSinceTick.putIfAbsent(p, job.elapsedTicks);
    }

    /** Applies event idx if its cell holds the expected after-state.
     *  Returns false only when the cell is loaded, still holds that state,
     *  but an entity blocks the target and {@code forceLift} is off; the
     *  caller keeps the event queued. */
    /**
     * @return true if the event is resolved (applied, conflict-skipped, or
     *         unloaded-skipped); false if it stays deferred for a later tick.
     */
    private boolean applyEvent(ServerLevel level, RewindJob job, int idx,
                               boolean withEffects, boolean forceLift) {
        long packed = job.pos[idx];
        BlockPos pos = BlockPos.of(packed);
        // Unloaded positions are counted and dropped, not retried. Loading is never forced.
        if (!level.isLoaded(pos)) {
            job.skippedUnloaded++;
            return true;
        }
        BlockState current = level.getBlockState(pos);
        // Requires the exact state id, not just the same block type, so a changed property also
        // counts as a conflict.
        // The cell must still hold exactly the logged after-state. Any later change by something
        // else wins, and the event is skipped.
        if (Block.getId(current) != job.after[idx]) {
            // Something else (a player, or another step of this revert) already
            // changed this position. Act only when the live world holds exactly
            // the state this event produced; anything else is someone else's
            // work and is left alone.
            job.skippedConflict++;
            return true;
        }
        BlockState target = Block.stateById(job.before[idx]);

        // Only a non-air target can trap anyone, so removals never wait on entities.
        // Only non-air targets can collide; air-bound events always proceed.
        if (!target.isAir()) {
            // Only living entities inside the block's own cell block placement. Other entities are
            // ignored.
            List<LivingEntity> blockers =
                    level.getEntitiesOfClass(LivingEntity.class, new AABB(pos));
            if (!blockers.isEmpty()) {
                // Entities are looked up in the block's own 1×1×1 box. An entity only brushing the
                // edge may not count.
                // Without forceLift the block is left unchanged, and the caller queues the event.
                if (!forceLift) {
                    return false; // wait for the entity to clear it
                }
                // Lifting is best effort. If no free cell is found, the block is set around the
                // entity anyway.
                for (LivingEntity e : blockers) {
                    liftEntity(level, e, pos);
                }
                job.lifted += blockers.size();
            }
        }

        // touched collects positions so that neighbour updates are done once in finish(), not on
        // every set.
        level.setBlock(pos, target, REPLAY_FLAGS);
        // Recorded so finish can send one neighbor update per touched position after replay.
        job.touched.add(packed);

        if (withEffects) {
            // Example: a place sound at volume 1.0 and pitch 1.0 plays at volume 1.0 and pitch
            // 0.8.
            if (target.isAir()) {
                // Break particles + sound for the block that is removed.
                // 2001: block-break particles and sound
                level.levelEvent(2001, pos, Block.getId(current));
            } else {
                SoundType st = target.getSoundType();
                level.playSound(null, pos, st.getPlaceSound(), SoundSource.BLOCKS,
                        (st.getVolume() + 1.0f) / 2.0f, st.getPitch() * 0.8f);
            }
        }
        job.applied++;
        return true;
    }

    /** Find the lowest empty pair within 8 cells straight above the blocked
     *  cell and teleport the entity's feet there; leave it in place if none. */
    private void liftEntity(ServerLevel level, LivingEntity entity, BlockPos blocked) {
        // Needs air at both dy and dy+1, so the highest cell checked is 9 blocks above.
        // Checks offsets 1 through 8. The head check at dy + 1 may read up to 9 cells above.
        for (int dy = 1; dy <= RewindingConstants.LIFT_SEARCH_UP; dy++) {
            BlockPos foot = blocked.offset(0, dy, 0);
            BlockPos head = blocked.offset(0, dy + 1, 0);
            if (level.getBlockState(foot).isAir() && level.getBlockState(head).isAir()) {
                // Centred on the block horizontally. The Y value is the foot cell's bottom.
                entity.teleportTo(foot.getX() + 0.5, foot.getY(), foot.getZ() + 0.5);
                return;
            }
        }
    }

    private void finish(MinecraftServer server, ServerLevel level, RewindJob job) {
        // Flush neighbor updates for the whole touched set.
        // Neighbour updates for every changed cell.
        for (LongIterator it = job.touched.iterator(); it.hasNext();) {
            BlockPos p = BlockPos.of(it.nextLong());
            // Uses whatever block stands there at finish time, which may differ from this job's
            // last write.
            level.updateNeighborsAt(p, level.getBlockState(p).getBlock());
        }

        // Restore block-entity content where the block matches the expected state.
        if (job.blockEntityRestores != null) {
            for (BlockEntityRestore restore : job.blockEntityRestores) {
                // Unloaded, or the block has changed: skip.
                if (!level.isLoaded(restore.pos())) {
                    continue;
                }
                BlockState current = level.getBlockState(restore.pos());
                // Same exact-state-id rule as the replay's after[] check.
                if (Block.getId(current) != restore.expectedStateId()) {
                    // The tag belongs to a block that isn't there anymore.
                    continue;
                }
                BlockEntity be = BlockEntity.loadStatic(restore.pos(), current,
                        restore.tag(), level.registryAccess());
                // A null result leaves the position with whatever block entity it already has.
                // loadStatic may yield null, and then the position is left as it is.
                if (be != null) {
                    level.setBlockEntity(be);
                }
            }
        }

        // Player state restored last; skipped if the player is offline or
        // the dimension cannot be resolved.
        if (job.playerStateRestore != null) {
            // Malformed or null UUID strings resolve to no player rather than throwing.
            ServerPlayer owner = findOwner(server, job.playerStateRestore.uuid);
            ServerLevel vitalsLevel = resolveLevel(server, job.playerStateRestore.dimension);
            // Both the owner and the saved dimension must resolve; otherwise the vitals are
            // skipped, not partly applied.
            if (owner != null && vitalsLevel != null) {
                PlayerStateCodec.apply(vitalsLevel, owner, job.playerStateRestore);
            } else {
                // The owner is offline or the saved dimension can't be resolved.
                Rewinding.LOGGER.info("[rewinding] skipping player-state restore for {}: {}",
                        job.playerStateRestore.name,
                        owner == null ? "player offline" : "dimension missing");
            }
        }

        ServerPlayer initiator = findPlayer(server, job.initiatorUuid);
        if (initiator != null) {
            ServerPlayNetworking.send(initiator, RewindingPayloads.ActionResult.of(true,
                    "rewinding.msg.rewind_done", job.applied, job.skippedConflict,
                    job.skippedUnloaded, job.lifted));
        } else {
            Rewinding.LOGGER.info("[rewinding] rewind finished: applied={} skippedConflict={} skippedUnloaded={} lifted={} (initiator offline)",
                    job.applied, job.skippedConflict, job.skippedUnloaded, job.lifted);
        }
    }

    private static ServerPlayer findOwner(MinecraftServer server, String uuidString) {
        if (uuidString == null) {
            return null;
        }
        try {
            return findPlayer(server, UUID.fromString(uuidString));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static ServerLevel resolveLevel(MinecraftServer server, String dimensionId) {
        if (dimensionId == null) {
            return null;
        }
        try {
            // Any parse or lookup failure for the dimension id is treated as an unresolved
            // dimension.
            return server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(dimensionId)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static ServerPlayer findPlayer(MinecraftServer server, UUID uuid) {
        // A linear scan over online players on each lookup.
        // Linear scan of online players. Null is returned for an offline player or a null uuid.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getUUID().equals(uuid)) {
                return p;
            }
        }
        return null;
    }
}
