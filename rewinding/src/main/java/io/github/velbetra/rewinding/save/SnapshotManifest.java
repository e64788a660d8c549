package io.github.velbetra.rewinding.save;

import java.nio.file.Path;
import java.util.List;

/**
 * In-memory representation of a snapshot manifest. It is both the Gson POJO for
 * the on-disk {@code .json} manifest and the record cached in {@link ManifestIndex}.
 *
 * <p>{@code chunks} is the snapshot's chunk map: chunk position (x,z) to the content
 * hash of its blob in {@link ObjectStore}.
 *
 * On-disk metadata for one snapshot. Stored as JSON named
 * {@code <ts>-<id prefix>-<name>.json} in the manifests directory and
 * indexed in memory by {@link ManifestIndex}.
 *
 * <p>Per-chunk data lives in the dedup {@link ObjectStore}; this manifest
 * references blobs by hash.
 *
 * <p>{@code filePath} is transient bookkeeping consumed by
 * {@link SnapshotService#delete}. It is never serialized via Gson because
 * of the {@code transient} modifier.
 */
public final class SnapshotManifest {
    /** Format version for this manifest. */
    /**
     * This is the manifest's format number, written as part of the JSON.
     */
    public int formatVersion = 1;
    /** The snapshot id. */
    public String id;
    /** Human label. */
    public String name;
    /** What created the snapshot. */
    public String trigger; // e.g. "auto_before_restore"
    /** Snapshot scope, {@code "full"} by default. */
    public String scope;   // "full" | "region"

    /** Dimension id, e.g. "minecraft:overworld". */
    public String dimension;
    /** Server tick at capture time. */
    public long tick;
    /** Capture wall-clock time, epoch milliseconds. */
    public long wallTimeEpochMs;

    /** Block bounds of a region-scoped snapshot. */
    /** Present when scope == "region"; the captured world-block bounds. */
    public RegionBounds regionBounds;

    /** Chunk map: every captured chunk's position and blob hash. */
    /**
     * Each entry's x/z are chunk coordinates, and its hash is an object-store key. restore relies
     * on the list order matching its decoded list.
     */
    public List<ChunkEntry> chunks;

    /** Reference to the snapshot's image. */
    /** Object-store hash of a small PNG of the top-block map colors. Optional. */
    public String imageRef;

    /** Restorable player state: position, dimension, inventory, effects, health, hunger. */
    /** Player state captured alongside chunks so a restore can bring the
     * player back as well. May be null. */
    public PlayerState playerState;

    /**
     * Filesystem path of the {@code .json} this manifest was read from. Not part of
     * the on-disk schema (Gson skips {@code transient}); set by {@link ManifestIndex#scan}.
     */
    /** Absolute on-disk path of this manifest's JSON file. Set by
     * {@link SnapshotService} on write; used by {@link SnapshotService#delete}
     * to remove the file. {@code transient} keeps it out of the JSON. */
    public transient Path filePath;

    /** One chunk's position and blob hash. */
    /**
     * A single chunk's position and the hash of its encoded blob.
     */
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
    /** Captured world-block bounds. */
    public static final class RegionBounds {
        /**
         * These are inclusive block coordinates: x1/z1 are the minimum corner and x2/z2 the
         * maximum, with x2 = chunk start + 15.
         */
        public int x1;
        public int y1;
        public int z1;
        public int x2;
        public int y2;
        public int z2;
    }

    /** Restorable player state captured into the manifest. */
    /** Player-side state (position + state SNBT + a few primitives).
     * NBT-encoded richer fields (inventory, equipment, effects) ride in
     * {@code *Snbt} string fields parsed on restore. */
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
        /**
         * Primitive fields are always written. Only the boxed ones below can be null and be
         * skipped on apply.
         */
        public float health;
        public int food;
        /** Inventory NBT, stringified (SNBT). {@code null} if never captured. */
        /**
         * SNBT from TagValueOutput with an "Items" list, parsed back by TagParser on restore.
         */
        public String inventorySnbt;
        /**
         * A compound keyed by equipment slot name. Empty slots are omitted.
         */
        public String equipmentSnbt;
        /** Active status-effects NBT, stringified (SNBT). {@code null} if never captured. */
        public String effectsSnbt;
        /** XP level. Boxed so a missing value parses as null. */
        public Integer experienceLevel;
        /**
         * These are set independently. Any non-null one triggers an experience packet with the
         * player's resulting values.
         */
        public Integer totalExperience;
        public Float experienceProgress;
        /** GameType name ("survival"/"creative"/"adventure"/"spectator") so the
         * manifest is human-readable on disk. */
        public String gameMode;
        /** Selected hotbar slot. */
        public Integer selectedSlot;
    }
}
