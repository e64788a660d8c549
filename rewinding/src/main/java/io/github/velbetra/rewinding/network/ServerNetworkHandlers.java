package io.github.velbetra.rewinding.network;

import io.github.velbetra.rewinding.Rewinding;
import io.github.velbetra.rewinding.RewindingState;
import io.github.velbetra.rewinding.config.RewindingConfig;
import io.github.velbetra.rewinding.core.BlockChangeCursor;
import io.github.velbetra.rewinding.core.BlockChangeRingBuffer;
import io.github.velbetra.rewinding.rewind.RewindScheduler;
import io.github.velbetra.rewinding.save.SnapshotManifest;
import io.github.velbetra.rewinding.save.SnapshotService;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Server-side handlers for serverbound requests.
 *
 * <p>Permission policy: every mutating handler checks that the requesting player is
 * either the owner of an integrated single-player world or a server operator. The check
 * is repeated on each request, since a player's op status can change mid-session.</p>
 *
 * <p>Mutating handlers that start or compete with a rewind are refused through
 * {@link #rejectIfRewindActive} while a rewind job is running.</p>
 *
 * <p>Only the {@link RewindingPayloads.ManifestSummary} list crosses the wire — full
 * {@link SnapshotManifest} contents stay server-side; the client only needs the summary
 * fields to render the logbook and issue restore commands.</p>
 */
public final class ServerNetworkHandlers {
    private ServerNetworkHandlers() {}

    /**
     * Binds each serverbound payload type to its handler; payload fields are passed through as
     * sent, and each handler checks its own permissions.
     */
    public static void register() {
        ServerPlayNetworking.registerGlobalReceiver(RewindingPayloads.RequestManifestList.TYPE, (payload, ctx) ->
                sendManifestListAndConfig(ctx.server(), ctx.player()));

        ServerPlayNetworking.registerGlobalReceiver(RewindingPayloads.RecordNow.TYPE, (payload, ctx) ->
                recordNow(ctx.server(), ctx.player()));

        ServerPlayNetworking.registerGlobalReceiver(RewindingPayloads.RestoreManifest.TYPE, (payload, ctx) ->
                restoreManifest(ctx.server(), ctx.player(), payload.id()));

        ServerPlayNetworking.registerGlobalReceiver(RewindingPayloads.DeleteManifest.TYPE, (payload, ctx) ->
                deleteManifest(ctx.server(), ctx.player(), payload.id()));

        ServerPlayNetworking.registerGlobalReceiver(RewindingPayloads.RequestThumbnail.TYPE, (payload, ctx) ->
                sendThumbnail(ctx.server(), ctx.player(), payload.hash()));

        ServerPlayNetworking.registerGlobalReceiver(RewindingPayloads.InstantUndo.TYPE, (payload, ctx) ->
                instantUndo(ctx.server(), ctx.player()));

        ServerPlayNetworking.registerGlobalReceiver(RewindingPayloads.SetConfig.TYPE, (payload, ctx) ->
                setConfig(ctx.server(), ctx.player(), payload));
    }

    /*
     * A player may manage snapshots when they own the single-player world or are an operator.
     */
    private static boolean canManage(MinecraftServer server, ServerPlayer player) {
        return server.isSingleplayerOwner(player.nameAndId()) ||
               server.getPlayerList().isOp(player.nameAndId());
    }

    /**
     * Sends a permission-denied {@link RewindingPayloads.ActionResult} and returns
     * {@code true} when {@code player} is not allowed to mutate server state, so callers
     * can short-circuit the handler with {@code if (rejectUnlessManager(server, player))
     * return;}.
     */
    private static boolean rejectUnlessManager(MinecraftServer server, ServerPlayer player) {
        if (canManage(server, player)) return false;
        reply(player, false, "rewinding.msg.no_permission");
        return true;
    }

    /**
     * Refuses a new mutating action while a rewind is in flight. Returns {@code true} and
     * responds with a progress message when a rewind is active, so callers can
     * short-circuit.
     */
    private static boolean rejectIfRewindActive(RewindScheduler scheduler,
                                                ServerPlayer player) {
        if (!scheduler.hasActiveJob()) return false;
        reply(player, false, "rewinding.msg.rewind_in_progress",
                scheduler.activeJobApplied(),
                scheduler.activeJobTotal());
        return true;
    }

    /**
     * Shortcut for sending a single {@link RewindingPayloads.ActionResult}. Wraps the
     * common ("ok/fail, translation key, args") shape used by every acknowledging handler.
     */
    private static void reply(ServerPlayer player, boolean success, String key, Object... args) {
        ServerPlayNetworking.send(player, RewindingPayloads.ActionResult.of(success, key, args));
    }

    /**
     * Read-only, so any player may request it; it always sends the list first, then the config
     * state.
     */
    private static void sendManifestListAndConfig(MinecraftServer server, ServerPlayer player) {
        RewindingState state = RewindingState.get(server);
        // Every handler returns silently when no state exists for this server, so the client gets
        // no reply at all.
        if (state == null) return;

        List<RewindingPayloads.ManifestSummary> summaries = new ArrayList<>();
        for (SnapshotManifest m : state.snapshots().manifestIndex().all()) {
            summaries.add(new RewindingPayloads.ManifestSummary(
                    m.id, m.name, m.trigger, m.scope, m.wallTimeEpochMs,
                    m.imageRef == null ? "" : m.imageRef));
        }
        ServerPlayNetworking.send(player, new RewindingPayloads.ManifestList(summaries));
        ServerPlayNetworking.send(player, state.config().toState());
    }

    private static void recordNow(MinecraftServer server, ServerPlayer player) {
        RewindingState state = RewindingState.get(server);
        if (state == null) return;
        if (rejectUnlessManager(server, player)) return;
        if (rejectIfRewindActive(state.scheduler(), player)) return;
        ServerLevel level = player.level();
        RewindingConfig config = state.config();
        try {
            // Region scope saves chunks within the configured radius around the player; otherwise
            // the whole level is saved. Both are tagged "manual".
            SnapshotService.Result result = config.regionScope
                    ? state.snapshots().saveRegion(level, null, "manual", player, config.regionRadiusChunks)
                    : state.snapshots().saveFull(server, level, null, "manual");
            reply(player, true, "rewinding.msg.saved",
                    result.chunkCount(), result.newBlobCount(), result.reusedBlobCount());
            // The refreshed list reaches only the requester, not other connected clients.
            sendManifestListAndConfig(server, player);
        } catch (IOException e) {
            Rewinding.LOGGER.error("[rewinding] record-now failed", e);
            reply(player, false, "rewinding.msg.save_failed");
        }
    }

    /**
     * Not permission-gated; the client gets no reply when the bytes are null or the read fails, so
     * it must tolerate a missing answer.
     */
    private static void sendThumbnail(MinecraftServer server, ServerPlayer player, String hash) {
        RewindingState state = RewindingState.get(server);
        if (state == null) return;
        try {
            byte[] bytes = state.snapshots().getThumbnailBytes(hash);
            if (bytes != null) {
                ServerPlayNetworking.send(player, new RewindingPayloads.ThumbnailData(hash, bytes));
            }
        } catch (IOException e) {
            Rewinding.LOGGER.warn("[rewinding] could not read thumbnail {}: {}", hash, e.getMessage());
        }
    }

    private static void restoreManifest(MinecraftServer server, ServerPlayer player, String id) {
        RewindingState state = RewindingState.get(server);
        if (state == null) return;
        if (rejectUnlessManager(server, player)) return;
        RewindScheduler scheduler = state.scheduler();
        if (rejectIfRewindActive(scheduler, player)) return;
        try {
            // A false result means no snapshot was started for this id and is reported as not
            // found; exceptions of any type become a generic failure.
            boolean started = state.snapshots().restore(server, player, id, scheduler);
            if (started) {
                reply(player, true, "rewinding.msg.restoring");
            } else {
                reply(player, false, "rewinding.msg.restore_not_found");
            }
        } catch (Exception e) {
            Rewinding.LOGGER.error("[rewinding] restore({}) failed", id, e);
            reply(player, false, "rewinding.msg.restore_failed");
        }
    }

    private static void deleteManifest(MinecraftServer server, ServerPlayer player, String id) {
        RewindingState state = RewindingState.get(server);
        if (state == null) return;
        // Deletion is not refused during an active rewind, unlike record, restore and instant
        // undo.
        if (rejectUnlessManager(server, player)) return;
        try {
            boolean removed = state.snapshots().delete(id);
            if (removed) {
                reply(player, true, "rewinding.msg.deleted");
            } else {
                reply(player, false, "rewinding.msg.delete_not_found");
            }
            // Re-ship the manifest list only when something changed; otherwise the client
            // would just re-render an identical list.
            if (removed) sendManifestListAndConfig(server, player);
        } catch (IOException e) {
            Rewinding.LOGGER.error("[rewinding] delete({}) failed", id, e);
            reply(player, false, "rewinding.msg.delete_failed");
        }
    }

    /**
     * Every field is overwritten from the payload in one go, so a client must send the full
     * config, not just the changed value.
     */
    private static void setConfig(MinecraftServer server, ServerPlayer player, RewindingPayloads.SetConfig payload) {
        RewindingState state = RewindingState.get(server);
        if (state == null) return;
        if (rejectUnlessManager(server, player)) return;

        RewindingConfig config = state.config();
        config.recordingEnabled = payload.recordingEnabled();
        config.autoSaveEnabled = payload.autoSaveEnabled();
        config.autoSaveIntervalTicks = payload.autoSaveIntervalTicks();
        config.regionScope = payload.regionScope();
        config.regionRadiusChunks = payload.regionRadiusChunks();
        config.preDeathCaptureEnabled = payload.preDeathCaptureEnabled();
        config.instantUndoWindowTicks = payload.instantUndoWindowTicks();
        // Clamping runs before anything reads the values, so the live log, the saved file and the
        // echoed state all see the bounded numbers.
        config.clamp();
        // Mirror the recording toggle onto the live log immediately.
        state.log().setRecordingEnabled(config.recordingEnabled);

        boolean persisted = true;
        try {
            config.save();
        } catch (IOException e) {
            // Persisting failed — still send the in-memory state, but push a failure
            // result so the admin knows the change was not saved.
            Rewinding.LOGGER.error("[rewinding] failed to persist config", e);
            persisted = false;
        }

        // The state is sent even when saving failed, so the client shows what is active in memory.
        ServerPlayNetworking.send(player, config.toState());

        if (persisted) {
            ServerPlayNetworking.send(player,
                    RewindingPayloads.ActionResult.overlayOf(true, "rewinding.msg.config_applied"));
        } else {
            reply(player, false, "rewinding.msg.config_save_failed");
        }
    }

    private static void instantUndo(MinecraftServer server, ServerPlayer player) {
        RewindingState state = RewindingState.get(server);
        if (state == null) return;
        if (rejectUnlessManager(server, player)) return;
        RewindScheduler scheduler = state.scheduler();
        if (rejectIfRewindActive(scheduler, player)) return;

        ResourceKey<Level> dimension = player.level().dimension();
        BlockChangeRingBuffer buffer = state.log().bufferFor(dimension);
        if (buffer == null || buffer.size() == 0) {
            reply(player, false, "rewinding.msg.no_events");
            return;
        }

        // Events at or after this tick count as recent; with a window of 200 at game time 1000,
        // the cutoff is tick 800.
        long minTick = player.level().getGameTime() - state.config().instantUndoWindowTicks;
        LongArrayList posList = new LongArrayList();
        IntArrayList beforeList = new IntArrayList();
        IntArrayList afterList = new IntArrayList();
        LongArrayList tickList = new LongArrayList();
        BlockChangeCursor cursor = new BlockChangeCursor();
        // Pops newest-first and stops at the first older event, so the lists run from newest to
        // oldest and the popped events leave the buffer.
        while (buffer.popNewestIf(minTick, cursor)) {
            posList.add(cursor.packedPos);
            beforeList.add(cursor.before);
            afterList.add(cursor.after);
            tickList.add(cursor.tick);
        }
        // Reached when the buffer holds events but none fall inside the window.
        if (posList.isEmpty()) {
            reply(player, false, "rewinding.msg.no_recent_events",
                    state.config().instantUndoWindowTicks);
            return;
        }
        // The four arrays are parallel: index i in each describes the same block change.
        boolean started = scheduler.start(dimension,
                posList.toLongArray(),
                beforeList.toIntArray(),
                afterList.toIntArray(),
                tickList.toLongArray(),
                posList.size(),
                player.getUUID());
        if (started) {
            reply(player, true, "rewinding.msg.rewind_started", posList.size());
        } else {
            reply(player, false, "rewinding.msg.rewind_start_failed");
        }
    }
}
