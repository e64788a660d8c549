package io.github.velbetra.rewinding.save;

import java.nio.file.Path;
import java.util.List;

/**
 * In-memory representation of a snapshot manifest. It is both the Gson POJO for
 * the on-disk {@code .json} manifest and the record cached in {@link ManifestIndex}.
 *
 * <p>{@code chunks} is the snapshot's chunk map: chunk position (x,z) to the content
 * hash of its blob in {@link ObjectStore}.
 */
public final class SnapshotManifest {

    /** Format version for this manifest. */
    public int formatVersion = 1;

    /** The snapshot id. */
    public String id;

    /** Human label. */
    public String name;

    /** What created the snapshot. */
    public String trigger;

    /** Snapshot scope, {@code "full"} by default. */
    public String scope;

    /** Dimension id, e.g. "minecraft:overworld". */
    public String dimension;

    /** Server tick at capture time. */
    public long tick;

    /** Capture wall-clock time, epoch milliseconds. */
    public long wallTimeEpochMs;

    /** Block bounds of a region-scoped snapshot. */
    public RegionBounds regionBounds;

    /** Chunk map: every captured chunk's position and blob hash. */
    public List<ChunkEntry> chunks;

    /** Reference to the snapshot's image. */
    public String imageRef;

    /** Restorable player state: position, dimension, inventory, effects, health, hunger. */
    public PlayerState playerState;

    /**
     * Filesystem path of the {@code .json} this manifest was read from. Not part of
     * the on-disk schema (Gson skips {@code transient}); set by {@link ManifestIndex#scan}.
     */
    public transient Path filePath;

    /** Restorable player state captured into the manifest. */
    public static final class PlayerState {
        /** Player UUID. */
        public String uuid;
        /**
         * The name is captured for display only and is not used on restore.
         */
        public String name;
        public double x;
        public double y;
        public double z;
        public String dimension;
        /**
         * Health is restored through setHealth; food is the hunger level only, not saturation.
         */
        public float health;
        public int food;
        /** Inventory NBT, stringified (SNBT). {@code null} if never captured. */
        public String inventorySnbt;
        /** Active status-effects NBT, stringified (SNBT). {@code null} if never captured. */
        public String effectsSnbt;
    }

    /** One chunk's position and blob hash. */
    public static final class ChunkEntry {
        /**
         * These are chunk coordinates, not block coordinates.
         */
        public int x;
        public int z;
        /** Content hash (sha256 hex) of the chunk blob in the object store. */
        public String hash;

        /**
         * Gson needs no no-arg constructor to build this; it allocates the object without running
         * one.
         */
        public ChunkEntry(int x, int z, String hash) {
            this.x = x;
            this.z = z;
            this.hash = hash;
        }
    }

    /** Block-coordinate bounds of a region-scoped snapshot. */
    public static final class RegionBounds {
        /**
         * Both corners are stored as given, with no ordering between 1 and 2.
         */
        public int x1;
        public int y1;
        public int z1;
        public int x2;
        public int y2;
        public int z2;
    }
}
