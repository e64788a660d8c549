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
    private static final int CAPTURE_INTERVAL_TICKS = 20 * 5; // 5 seconds

    /** Per-player cache of the most recent observed state. */
    private static final Map<UUID, SnapshotManifest.PlayerState> LATEST = new ConcurrentHashMap<>();

    /**
     * Shared across all players and reset by clearAll; only the poll cadence depends on it, not
     * any individual player.
     */
    private static int tickCounter = 0;

    private PlayerVitalsTracker() {}

    public static void registerDeathHook() {
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            // Death events for non-players fall through without any capture.
            if (entity instanceof ServerPlayer player) {
                onDeath(player);
            }
            // Returning true means "allow death to proceed" — we never cancel here.
            return true;
        });
    }

    public static void tick(MinecraftServer server) {
        RewindingState state = RewindingState.get(server);
        // The counter does not advance while capture is disabled, so the next poll lands a full
        // interval after it is re-enabled.
        if (state == null || !state.config().preDeathCaptureEnabled) return;

        tickCounter++;
        if (tickCounter < CAPTURE_INTERVAL_TICKS) return;
        tickCounter = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Replaces any earlier entry, so each player keeps only the most recent poll, up to
            // 100 ticks old at death.
            LATEST.put(player.getUUID(), PlayerStateCodec.capture(player));
        }
    }

    /**
     * Drops a player's cached state so a stale value is not reused after they leave.
     */
    public static void forget(ServerPlayer player) {
        LATEST.remove(player.getUUID());
    }

    public static void clearAll() {
        LATEST.clear();
        tickCounter = 0;
    }

    private static void onDeath(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        RewindingState state = RewindingState.get(server);
        if (state == null || !state.config().preDeathCaptureEnabled) return;

        // A rewind in progress is still writing blocks back; capturing the region now
        // would record a transient mid-rewind state as restorable.
        if (state.scheduler().hasActiveJob()) {
            Rewinding.LOGGER.info("[rewinding] skipping pre-death capture for {}: a rewind is in progress",
                    player.getGameProfile().name());
            return;
        }

        // Prefer the last polled value over a fresh capture; fall back to a fresh capture
        // when no polled entry exists yet.
        SnapshotManifest.PlayerState frozen = LATEST.get(player.getUUID());
        if (frozen == null) frozen = PlayerStateCodec.capture(player);

        try {
            // The player's name is passed as the snapshot name, and the frozen state is stored
            // alongside the region.
            state.snapshots().saveRegion(player.level(),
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
