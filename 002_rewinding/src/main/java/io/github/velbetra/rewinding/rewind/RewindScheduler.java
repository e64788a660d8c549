package io.github.velbetra.rewinding.rewind;

import io.github.velbetra.rewinding.Rewinding;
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
 */
public final class RewindScheduler {
    /**
     * Flags passed to setBlock for every replayed change.
     */
    private static final int REPLAY_FLAGS = 818;

    private RewindJob activeJob;

    public boolean hasActiveJob() { return activeJob != null; }

    /* Progress of the active job, or 0 when no job is running. */
    public int activeJobApplied() { return activeJob == null ? 0 : activeJob.applied; }
    public int activeJobTotal() { return activeJob == null ? 0 : activeJob.totalEvents(); }

    /**
     * Only one job runs at a time, and a second start is refused rather than queued. The arrays
     * are kept as given, so the caller must not change them afterwards.
     */
    public boolean start(ResourceKey<Level> dimension, long[] pos, int[] before, int[] after, long[] tick,
                         int count, UUID initiatorUuid) {
        if (activeJob != null) return false;
        activeJob = new RewindJob(pos, before, after, tick, count, dimension, initiatorUuid);
        return true;
    }

    /** Block-entity data to restore at a position, plus the state id the
     *  block there must hold for the data to be applied. */
    public record BlockEntityRestore(BlockPos pos, CompoundTag tag, int expectedStateId) {}

    /**
     * Same bounded loop as {@link #start}; the block-entity restores and the
     * optional player-state restore are applied on completion.
     */
    public boolean startRestore(ResourceKey<Level> dimension, long[] pos, int[] before, int[] after, long[] tick,
                                int count, UUID initiatorUuid,
                                List<BlockEntityRestore> blockEntityRestores,
                                SnapshotManifest.PlayerState playerStateRestore) {
        if (activeJob != null) return false;
        RewindJob job = new RewindJob(pos, before, after, tick, count, dimension, initiatorUuid);
        job.blockEntityRestores = blockEntityRestores;
        job.playerStateRestore = playerStateRestore;
        activeJob = job;
        return true;
    }

    /** Drop the active job without finishing it. */
    public void dropActiveJob() { activeJob = null; }

    public void tick(MinecraftServer server) {
        if (activeJob == null) return;
        RewindJob job = activeJob;
        RewindingState state = RewindingState.get(server);
        // A missing state or dimension drops the job silently, without finish(), so no restores or
        // notice happen.
        if (state == null) { activeJob = null; return; }
        ServerLevel level = server.getLevel(job.dimension);
        if (level == null) { activeJob = null; return; }

        job.elapsedTicks++;

        // Changes made here are marked as replay in the log. Particle effects
        // are gated to the first few applications per tick.
        int[] effectsBudget = {8};
        // endReplay sits in the finally block so an exception cannot leave the log stuck in replay
        // mode.
        state.log().beginReplay();
        try {
            // Deferred events run first, so older events for a block go before any new main-queue
            // event at the same position.
            retryDeferred(level, job, effectsBudget);
            // Spread the remaining events over the rest of the 60-tick budget.
            if (job.cursor < job.count) {
                // Example: 600 events left at tick 1 gives 59 ticks remaining and a batch of
                // ceil(600/59) = 11. From tick 59 on, remainingTicks stays at 1, so each tick
                // takes up to 256 events until the queue is empty.
                int remainingTicks = Math.max(1, 60 - job.elapsedTicks);
                int batch = Math.clamp(
                        (long) Math.ceil((double) job.remainingMainEvents() / remainingTicks),
                        1, 256);
                for (int i = 0; i < batch && job.cursor < job.count; i++) {
                    // The cursor moves forward even when the event is deferred, so the event is
                    // never pulled from the main queue twice.
                    int idx = job.cursor++;
                    // FIFO per position: never overtake a deferred predecessor.
                    if (job.deferredByPos.containsKey(job.pos[idx])) deferEvent(job, idx);
                    else {
                        boolean withEffects = effectsBudget[0] > 0;
                        boolean resolved = applyEvent(level, job, idx, withEffects, false);
                        // Only effect-producing applications use up the budget. Skipped events
                        // return true and also use it when effects were allowed.
                        if (resolved && withEffects) effectsBudget[0]--;
                        if (!resolved) deferEvent(job, idx);
                    }
                }
            }
        } finally {
            state.log().endReplay();
        }

        // Completion is checked after the work, so a job with count 0 finishes on its first tick.
        if (job.isDone()) {
            finish(server, level, job);
            activeJob = null;
            return;
        }

        // Progress update every 20 ticks.
        if (job.elapsedTicks % 20 == 0) {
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
        if (job.deferredByPos.isEmpty()) return;
        Iterator<Map.Entry<Long, ArrayDeque<Integer>>> it = job.deferredByPos.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, ArrayDeque<Integer>> entry = it.next();
            long posKey = entry.getKey();
            ArrayDeque<Integer> queue = entry.getValue();
            // A missing entry counts as starting now, which keeps forceLift off.
            int since = job.deferredSinceTick.getOrDefault(posKey, job.elapsedTicks);
            // The lift is forced only after 60 executed ticks with no progress on this block.
            boolean forceLift = job.elapsedTicks - since >= 60;

            boolean progressed = false;
            while (!queue.isEmpty()) {
                boolean withEffects = effectsBudget[0] > 0;
                boolean resolved = applyEvent(level, job, queue.peekFirst(), withEffects, forceLift);
                // Stop at the first blocked event so later events for this block never overtake
                // it.
                if (!resolved) break;
                if (withEffects) effectsBudget[0]--;
                queue.pollFirst();
                progressed = true;
            }

            if (queue.isEmpty()) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the map.
                it.remove();
                job.deferredSinceTick.remove(posKey);
            } else if (progressed) {
                // Moved along: restart the stall clock.
                job.deferredSinceTick.put(posKey, job.elapsedTicks);
            }
        }
    }

    private void deferEvent(RewindJob job, int idx) {
        long p = job.pos[idx];
        job.deferredByPos.computeIfAbsent(p, k -> new ArrayDeque<>()).addLast(idx);
        // putIfAbsent keeps the earliest stall tick, so adding more events behind a blocked head
        // does not delay the forced lift.
        job.deferredSinceTick.putIfAbsent(p, job.elapsedTicks);
    }

    /** Applies event idx if its cell holds the expected after-state.
     *  Returns false only when the cell is loaded, still holds that state,
     *  but an entity blocks the target and {@code forceLift} is off; the
     *  caller keeps the event queued. */
    private boolean applyEvent(ServerLevel level, RewindJob job, int idx, boolean withEffects, boolean forceLift) {
        long packed = job.pos[idx];
        BlockPos pos = BlockPos.of(packed);
        if (!level.isLoaded(pos)) { job.skippedUnloaded++; return true; }

        BlockState current = level.getBlockState(pos);
        // The cell must still hold exactly the logged after-state. Any later change by something
        // else wins, and the event is skipped.
        if (Block.getId(current) != job.after[idx]) { job.skippedConflict++; return true; }

        BlockState target = Block.stateById(job.before[idx]);

        // Only non-air targets can collide; air-bound events always proceed.
        if (!target.isAir()) {
            // Only living entities inside the block's own cell block placement. Other entities are
            // ignored.
            List<LivingEntity> blockers = level.getEntitiesOfClass(LivingEntity.class, new AABB(pos));
            if (!blockers.isEmpty()) {
                // Without forceLift the block is left unchanged, and the caller queues the event.
                if (!forceLift) return false;
                for (LivingEntity e : blockers) liftEntity(level, e, pos);
                job.lifted += blockers.size();
            }
        }

        // touched collects positions so that neighbour updates are done once in finish(), not on
        // every set.
        level.setBlock(pos, target, REPLAY_FLAGS);
        job.touched.add(packed);

        if (withEffects) {
            // 2001: block-break particles and sound
            if (target.isAir()) level.levelEvent(2001, pos, Block.getId(current));
            else {
                SoundType st = target.getSoundType();
                level.playSound(null, pos, st.getPlaceSound(), SoundSource.BLOCKS,
                        (st.getVolume() + 1f) / 2f, st.getPitch() * 0.8f);
            }
        }
        job.applied++;
        return true;
    }

    /** Find the lowest empty pair within 8 cells straight above the blocked
     *  cell and teleport the entity's feet there; leave it in place if none. */
    private void liftEntity(ServerLevel level, LivingEntity entity, BlockPos blocked) {
        // Checks offsets 1 through 8. The head check at dy + 1 may read up to 9 cells above.
        for (int dy = 1; dy <= 8; dy++) {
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
        // Neighbour updates for every changed cell.
        for (LongIterator it = job.touched.iterator(); it.hasNext();) {
            BlockPos p = BlockPos.of(it.nextLong());
            level.updateNeighborsAt(p, level.getBlockState(p).getBlock());
        }

        // Restore block-entity content where the block matches the expected state.
        if (job.blockEntityRestores != null) {
            for (BlockEntityRestore restore : job.blockEntityRestores) {
                // Unloaded, or the block has changed: skip.
                if (!level.isLoaded(restore.pos())) continue;
                BlockState current = level.getBlockState(restore.pos());
                if (Block.getId(current) != restore.expectedStateId()) continue;
                BlockEntity be = BlockEntity.loadStatic(restore.pos(), current, restore.tag(),
                        level.registryAccess());
                // loadStatic may yield null, and then the position is left as it is.
                if (be != null) level.setBlockEntity(be);
            }
        }

        // Player state restored last; skipped if the player is offline or
        // the dimension cannot be resolved.
        if (job.playerStateRestore != null) {
            // Malformed or null UUID strings resolve to no player rather than throwing.
            ServerPlayer owner = findOwner(server, job.playerStateRestore.uuid);
            ServerLevel vitalsLevel = resolveLevel(server, job.playerStateRestore.dimension);
            if (owner != null && vitalsLevel != null) {
                PlayerStateCodec.apply(vitalsLevel, owner, job.playerStateRestore);
            } else {
                Rewinding.LOGGER.info("[rewinding] skipping player-state restore for {}: {}",
                        job.playerStateRestore.name, owner == null ? "player offline" : "dimension missing");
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
        if (uuidString == null) return null;
        try {
            return findPlayer(server, UUID.fromString(uuidString));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static ServerLevel resolveLevel(MinecraftServer server, String dimensionId) {
        if (dimensionId == null) return null;
        try {
            // Any parse or lookup failure for the dimension id is treated as an unresolved
            // dimension.
            return server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimensionId)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static ServerPlayer findPlayer(MinecraftServer server, UUID uuid) {
        // Linear scan of online players. Null is returned for an offline player or a null uuid.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }
}
