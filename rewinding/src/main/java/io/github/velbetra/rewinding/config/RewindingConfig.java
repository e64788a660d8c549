/*
 * Holds the mod's settings in public fields that Gson reads from and writes to a JSON file. load
 * parses the file or falls back to defaults when it is missing, empty or malformed, then sets the
 * path, clamps the numbers and saves at once, so a successful load leaves a file with bounded
 * values. toState copies the same fields into the payload sent to clients.
 */
package io.github.velbetra.rewinding.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import io.github.velbetra.rewinding.Rewinding;
import io.github.velbetra.rewinding.RewindingConstants;
import io.github.velbetra.rewinding.network.RewindingPayloads;
import io.github.velbetra.rewinding.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Mod-wide configuration, persisted as JSON.
 *
 * <p>A plain POJO with an explicit {@link #path} and {@link #save()}; its
 * values are sent to clients as {@link RewindingPayloads.ConfigState}.
 */
public final class RewindingConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * transient keeps Gson from writing or reading it; load sets it, and save needs it set first.
     */
    public transient Path path;

    // Recording -------------------------------------------------------------
    /** Master switch for block-change recording. */
    public boolean recordingEnabled = true;

    // Timed snapshots -------------------------------------------------------
    public boolean autoSaveEnabled = false;
    /** Interval between automatic snapshots, in ticks (6000 = 5 min). */
    public int autoSaveIntervalTicks = 6000;

    public boolean regionScope = false;
    public int regionRadiusChunks = 8;
    public boolean preDeathCaptureEnabled = true;
    /** Instant Undo window, in ticks. */
    public int instantUndoWindowTicks = 20;

    /** Loads the config at {@code path}, creating it from defaults when missing. */
    public static RewindingConfig load(Path path) throws IOException {
        RewindingConfig config;
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, hence the fallback below; keys missing from
                // the JSON keep their field initializer values, since the default constructor
                // runs.
                config = GSON.fromJson(reader, RewindingConfig.class);
                if (config == null) {
                    config = new RewindingConfig();
                }
            } catch (JsonSyntaxException e) {
                Rewinding.LOGGER.warn("[rewinding] ignoring unreadable config {}, using defaults: {}",
                        path, e.getMessage());
                config = new RewindingConfig();
            }
        } else {
            config = new RewindingConfig();
        }
        config.path = path;
        // Clamping before saving also rewrites out-of-range values in the file, e.g.
        // regionRadiusChunks 0 is stored back as 1.
        config.clamp();
        config.save();
        return config;
    }

    /** Keeps hand-edited values inside sane bounds. */
    public void clamp() {
        autoSaveIntervalTicks = Math.clamp(autoSaveIntervalTicks,
                RewindingConstants.MIN_AUTO_SAVE_INTERVAL_TICKS, RewindingConstants.MAX_AUTO_SAVE_INTERVAL_TICKS);
        regionRadiusChunks = Math.clamp(regionRadiusChunks, 1, RewindingConstants.MAX_REGION_RADIUS_CHUNKS);
        instantUndoWindowTicks = Math.clamp(instantUndoWindowTicks, 1,
                RewindingConstants.MAX_INSTANT_UNDO_WINDOW_TICKS);
    }

    /**
     * Argument order must match the ConfigState constructor, because neighbouring ints or booleans
     * would swap without any error.
     */
    public RewindingPayloads.ConfigState toState() {
        return new RewindingPayloads.ConfigState(recordingEnabled, autoSaveEnabled,
                autoSaveIntervalTicks, regionScope, regionRadiusChunks, preDeathCaptureEnabled,
                instantUndoWindowTicks);
    }

    public void save() throws IOException {
        Files.createDirectories(path.getParent());
        // For config.json this is config.json.tmp beside it; the target is only moved over after
        // the whole text has been written.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(this), StandardCharsets.UTF_8);
        AtomicFiles.move(tmp, path);
    }
}
