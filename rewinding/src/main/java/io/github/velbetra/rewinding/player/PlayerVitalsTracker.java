package io.github.velbetra.rewinding.player;

import io.github.velbetra.rewinding.Rewinding;
import io.github.velbetra.rewinding.RewindingState;
import io.github.velbetra.rewinding.save.PlayerStateCodec;
import io.github.velbetra.rewinding.save.SnapshotManifest;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps the most-recent captured vitals (health/hunger/position/inventory/effects)
 * for every online player while pre-death capture is enabled, refreshed on a
 * fixed tick interval. Backs the "Pre-Death Capture" feature that snapshots a
 * player's surroundings the moment they die.
 *
 * Maintains the most-recent known {@link SnapshotManifest.PlayerState} for each online
 * player and writes a region snapshot at the player's position whenever they die.
 *
 * <p>Vitals are polled every {@link #CAPTURE_INTERVAL_TICKS} ticks (5 s) into
 * {@link #LATEST}; on death, the poller's last value is the frozen pre-death copy
 * embedded into the new snapshot.</p>
 *
 * <p>The poll cadence avoids paying the {@link PlayerStateCodec#capture} cost every
 * tick.</p>
 *
 * <p>If a rewind is active, the capture step is skipped — see {@link #onDeath}.</p>
 *
 * <p>Capture is gated by {@link io.github.velbetra.rewinding.config.RewindingConfig#preDeathCaptureEnabled},
 * which is checked on every poll and every death.</p>
 */
public final class PlayerVitalsTracker {
    /**
     * 20 ticks per second, so the poll runs every 100 ticks.
     */
    // Capture every 100 ticks (5s) to keep the per-player clone+encode cost low.
    private static final int CAPTURE_INTERVAL_TICKS = 20 * 5; // 5 seconds

    /**
     * Keyed by player UUID and refreshed in place, so each online player has at most one cached
     * capture. A concurrent map because forget and clearAll may be called outside the tick loop.
     */
    /** Per-player cache of the most recent observed state. */
    private static final Map<UUID, SnapshotManifest.PlayerState> LATEST = new ConcurrentHashMap<>();

    /**
     * Counts only while capture is enabled. Disabling it leaves the count where it stopped, so the
     * first capture after re-enabling can come early.
     */
    /**
     * Shared across all players and reset by clearAll; only the poll cadence depends on it, not
     * any individual player.
     */
    private static int tickCounter = 0;

    private PlayerVitalsTracker() {}

    public static void registerDeathHook() {
        // ALLOW_DEATH fires before the death is applied, so the captured vitals and inventory are
        // still those of the living player.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            // Death events for non-players fall through without any capture.
            if (entity instanceof ServerPlayer player) {
                onDeath(player);
            }
            // Returning false would cancel the death. This hook only observes.
            // Returning true means "allow death to proceed" — we never cancel here.
            return true;
        });
    }

    /** Per server tick — clones vitals only every {@link #CAPTURE_INTERVAL_TICKS} ticks. */
    public static void tick(MinecraftServer server) {
        RewindingState state = RewindingState.get(server);
        // The counter does not advance while capture is disabled, so the next poll lands a full
        // interval after it is re-enabled.
        if (state == null || !state.config().preDeathCaptureEnabled) {
            return;
        }

        // With an interval of 100, captures happen on the 100th, 200th, … enabled tick after a
        // reset.
        if (++tickCounter < CAPTURE_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;
        // Only players online at this tick are refreshed. Entries for players who left stay until
        // forget or clearAll removes them.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Replaces any earlier entry, so each player keeps only the most recent poll, up to
            // 100 ticks old at death.
            LATEST.put(player.getUUID(), PlayerStateCodec.capture(player));
        }
    }

    /** Frees the cached copy for one player. */
    /**
     * Drops a player's cached state so a stale value is not reused after they leave.
     */
    public static void forget(ServerPlayer player) {
        // Safe to call for a player with no cached entry; remove is then a no-op.
        LATEST.remove(player.getUUID());
    }

    /** Drops every cached vital and resets the capture timer. */
    public static void clearAll() {
        LATEST.clear();
        tickCounter = 0;
    }

    private static void onDeath(ServerPlayer player) {
        // A polled state belongs to one life: taking it out here keeps a later death from reusing it.
        SnapshotManifest.PlayerState frozen = LATEST.remove(player.getUUID());
        MinecraftServer server = player.level().getServer();
        RewindingState state = RewindingState.get(server);
        if (state == null || !state.config().preDeathCaptureEnabled) {
            return;
        }

        // A rewind in progress is still writing blocks back; capturing the region now
        // would record a transient mid-rewind state as restorable.
        // Uses the same scheduler whose replay would otherwise be captured half-applied.
        if (state.scheduler().hasActiveJob()) {
            // A death during a rewind would capture the mid-replay state, not
            // where the player actually fell; don't save it as "pre_death".
            Rewinding.LOGGER.info("[rewinding] skipping pre-death capture for {}: a rewind is in progress",
                    player.getGameProfile().name());
            return;
        }

        // Prefer the last polled value over a fresh capture; fall back to a fresh capture
        // when none has been polled since the last death.
        if (frozen == null) frozen = PlayerStateCodec.capture(player);

        try {
            // The player's name is passed as the snapshot name, and the frozen state is stored
            // alongside the region.
            state.snapshots().saveRegion(
                    player.level(),
                    player.getGameProfile().name(),
                    "pre_death",
                    player,
                    state.config().regionRadiusChunks,
                    frozen);
        } catch (IOException e) {
            // A failed save is only logged; the death still proceeds because the hook always
            // returns true.
            Rewinding.LOGGER.error("[rewinding] pre-death snapshot failed for {}",
                    player.getGameProfile().name(), e);
        }
    }

}
