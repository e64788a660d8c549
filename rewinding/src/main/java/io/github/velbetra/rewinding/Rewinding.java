package io.github.velbetra.rewinding;

import io.github.velbetra.rewinding.network.RewindingPayloads;
import io.github.velbetra.rewinding.network.ServerNetworkHandlers;
import io.github.velbetra.rewinding.player.PlayerVitalsTracker;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point: registers payload types, network handlers and lifecycle hooks, and drives the
 * per-tick rewind, vitals and auto-save work.
 */
public class Rewinding implements ModInitializer {
	public static final String MOD_ID = "rewinding";

	// This logger is used to write text to the console and the log file.
	// It is considered best practice to use your mod id as the logger's name.
	// That way, it's clear which mod wrote info, warnings, and errors.
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		// Payload types are registered before the handlers that receive them.
		RewindingPayloads.registerTypes();
		ServerNetworkHandlers.register();

		// Hook player deaths for vitals tracking.
		PlayerVitalsTracker.registerDeathHook();

		// SERVER_STARTED builds the per-server state, so the tick handler sees null until then and
		// returns early.
		ServerLifecycleEvents.SERVER_STARTED.register(RewindingState::create);
		ServerLifecycleEvents.SERVER_STOPPING.register(RewindingState::remove);
		// Vitals are dropped per player on disconnect so the tracker does not keep entries for
		// players who left.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> PlayerVitalsTracker.forget(handler.getPlayer()));

		// Order within the tick matters: rewind playback mutates the world first, so vitals and
		// any auto-save see the post-rewind state.
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			RewindingState st = RewindingState.get(server);
			if (st == null) {
				return;
			}
			// Rewind playback first (mutates the world).
			st.scheduler().tick(server);
			// Track per-player vitals.
			PlayerVitalsTracker.tick(server);
			// Auto-save cadence; suppressed while a rewind job is active.
			if (st.config().autoSaveEnabled && !st.scheduler().hasActiveJob()) {
				// The counter is frozen rather than reset while a job runs, so a save can fire on
				// the first tick after a rewind finishes.
				st.autoSaveTickCounter++;
				// With autoSaveIntervalTicks = 200, a save fires on the 200th counted tick and the
				// counter restarts from 0.
				if (st.autoSaveTickCounter >= st.config().autoSaveIntervalTicks) {
					st.autoSaveTickCounter = 0;
					// One snapshot per dimension that has at least one player online.
					Set<ServerLevel> levels = new HashSet<>();
					// The set removes duplicates, so ten players in the same dimension still
					// produce one snapshot; with no players online nothing is saved.
					server.getPlayerList().getPlayers().forEach(p -> levels.add(p.level()));
					for (ServerLevel level : levels) {
						try {
							// A failure in one dimension is logged and the loop carries on with
							// the others.
							st.snapshots().saveFull(server, level, null, "auto");
						} catch (IOException e) {
							LOGGER.error("[rewinding] auto-save failed for {}", level.dimension().identifier(), e);
						}
					}
				}
			}
		});

		LOGGER.info("Rewinding initialized — the world's history is now being watched.");
	}

	/**
	 * Builds an identifier in this mod's namespace, e.g. id("main") gives "rewinding:main".
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}
}
