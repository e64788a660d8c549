package io.github.velbetra.rewinding;

import io.github.velbetra.rewinding.config.RewindingConfig;
import io.github.velbetra.rewinding.core.BlockChangeLog;
import io.github.velbetra.rewinding.player.PlayerVitalsTracker;
import io.github.velbetra.rewinding.rewind.RewindScheduler;
import io.github.velbetra.rewinding.save.SnapshotService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Per-server state holder. One per {@link MinecraftServer} instance; created on {@code SERVER_STARTED},
 * dropped on {@code SERVER_STOPPING}.
 *
 * The per-server registry is a {@link ConcurrentHashMap}.
 */
public final class RewindingState {

	/** Per-server instances keyed by the live {@link MinecraftServer} identity. */
	private static final Map<MinecraftServer, RewindingState> STATES = new ConcurrentHashMap<>();

	/**
	 * Created with the state and cleared in remove(), so a block-change log never outlives its
	 * server.
	 */
	private final BlockChangeLog log;
	private final RewindScheduler scheduler;
	private final SnapshotService snapshots;
	private final RewindingConfig config;

	/**
	 * Counter for the auto-save cadence. Reset whenever an auto-save fires; incremented once per server
	 * tick by the END_SERVER_TICK handler.
	 */
	public int autoSaveTickCounter;

	/**
	 * Private: instances are only made through create(), which also registers them.
	 */
	private RewindingState(SnapshotService snapshots, RewindingConfig config) {
		this.log = new BlockChangeLog();
		this.scheduler = new RewindScheduler();
		this.snapshots = snapshots;
		this.config = config;
	}

	/**
	 * Returns null before SERVER_STARTED, after SERVER_STOPPING, or if create() threw.
	 */
	public static RewindingState get(MinecraftServer server) {
		return STATES.get(server);
	}

	/**
	 * Server-lifecycle hook; builds the per-server CAS store rooted at
	 * {@code <world>/rewinding/} and loads the persisted config.
	 */
	public static RewindingState create(MinecraftServer server) {
		// Everything lives under <world>/rewinding/, so each world keeps its own snapshots and
		// config.
		Path root = server.getWorldPath(LevelResource.ROOT).resolve("rewinding");
		SnapshotService snapshots;
		RewindingConfig config;
		try {
			snapshots = new SnapshotService(root);
			config = RewindingConfig.load(root.resolve("config.json"));
		} catch (IOException e) {
			// The IOException is rethrown unchecked because the lifecycle callback cannot declare
			// it; the state is then never registered.
			throw new RuntimeException("Failed to initialize the Rewinding CAS store", e);
		}
		RewindingState state = new RewindingState(snapshots, config);
		// Apply the loaded `recordingEnabled` flag before the state is registered.
		state.log.setRecordingEnabled(config.recordingEnabled);
		// Registered last, so get() never returns a half-built state.
		STATES.put(server, state);
		return state;
	}

	public static void remove(MinecraftServer server) {
		// Removing first means the tick handler sees null from here on and stops driving the
		// scheduler.
		RewindingState state = STATES.remove(server);
		if (state != null) {
			// The active job is dropped before the log is cleared, so playback never reads a
			// cleared log.
			state.scheduler.dropActiveJob();
			state.log.clear();
		}
		// Drop every player's cached vitals.
		PlayerVitalsTracker.clearAll();
	}

	public BlockChangeLog log() {
		return log;
	}

	public RewindScheduler scheduler() {
		return scheduler;
	}

	public SnapshotService snapshots() {
		return snapshots;
	}

	public RewindingConfig config() {
		return config;
	}
}
