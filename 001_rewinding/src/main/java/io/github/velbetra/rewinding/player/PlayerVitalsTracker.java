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
 */
public final class PlayerVitalsTracker {

    // Capture every 100 ticks (5s) to keep the per-player clone+encode cost low.
    private static final int CAPTURE_INTERVAL_TICKS = 100;

    /**
     * Keyed by player UUID and refreshed in place, so each online player has at most one cached
     * capture. A concurrent map because forget and clearAll may be called outside the tick loop.
     */
    private static final Map<UUID, SnapshotManifest.PlayerState> LATEST = new ConcurrentHashMap<>();
    /**
     * Counts only while capture is enabled. Disabling it leaves the count where it stopped, so the
     * first capture after re-enabling can come early.
     */
    private static int tickCounter = 0;

    private PlayerVitalsTracker() {}

    public static void registerDeathHook() {
        // ALLOW_DEATH fires before the death is applied, so the captured vitals and inventory are
        // still those of the living player.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (entity instanceof ServerPlayer player) {
                onDeath(player);
            }
            // Returning false would cancel the death. This hook only observes.
            return true; // never block death
        });
    }

    /** Per server tick — clones vitals only every {@link #CAPTURE_INTERVAL_TICKS} ticks. */
    public static void tick(MinecraftServer server) {
        RewindingState state = RewindingState.get(server);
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
            LATEST.put(player.getUUID(), PlayerStateCodec.capture(player));
        }
    }

    /** Frees the cached copy for one player. */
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
        MinecraftServer server = player.level().getServer();
        RewindingState state = RewindingState.get(server);
        if (state == null || !state.config().preDeathCaptureEnabled) {
            return;
        }
        // Uses the same scheduler whose replay would otherwise be captured half-applied.
        if (state.scheduler().hasActiveJob()) {
            // A death during a rewind would capture the mid-replay state, not
            // where the player actually fell; don't save it as "pre_death".
            Rewinding.LOGGER.info("[rewinding] skipping pre-death capture for {}: "
                            + "a rewind is in progress", player.getGameProfile().name());
            return;
        }
        // Captured fresh at death rather than taken from the periodic cache, which can be up to
        // 100 ticks stale.
        SnapshotManifest.PlayerState frozen = PlayerStateCodec.capture(player);

        // A failed save is only logged. The death still goes ahead because the hook already
        // returned control before this matters.
        try {
            state.snapshots().saveRegion(
                    player.level(),
                    player.getGameProfile().name(),
                    "pre_death",
                    player,
                    state.config().regionRadiusChunks,
                    frozen);
        } catch (IOException e) {
            Rewinding.LOGGER.error("[rewinding] pre-death snapshot failed for {}",
                    player.getGameProfile().name(), e);
        }
    }
}
