package io.github.velbetra.rewinding.save;

import java.nio.file.Path;
import java.util.List;

/**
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
    /**
     * This is the manifest's format number, written as part of the JSON.
     */
    public int formatVersion = 1;
    public String id;
    public String name;
    public String trigger; // e.g. "auto_before_restore"
    public String scope;   // "full" | "region"

    public String dimension;
    public long tick;
    public long wallTimeEpochMs;

    /** Present when scope == "region"; the captured world-block bounds. */
    public RegionBounds regionBounds;

    /**
     * Each entry's x/z are chunk coordinates, and its hash is an object-store key. restore relies
     * on the list order matching its decoded list.
     */
    public List<ChunkEntry> chunks;

    /** Object-store hash of a small PNG of the top-block map colors. Optional. */
    public String imageRef;

    /** Player state captured alongside chunks so a restore can bring the
     * player back as well. May be null. */
    public PlayerState playerState;

    /** Absolute on-disk path of this manifest's JSON file. Set by
     * {@link SnapshotService} on write; used by {@link SnapshotService#delete}
     * to remove the file. {@code transient} keeps it out of the JSON. */
    public transient java.nio.file.Path filePath;

    /**
     * A single chunk's position and the hash of its encoded blob.
     */
    public static final class ChunkEntry {
        public int x;
        public int z;
        public String hash;

        public ChunkEntry(int x, int z, String hash) {
            this.x = x;
            this.z = z;
            this.hash = hash;
        }
    }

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

    /** Player-side state (position + state SNBT + a few primitives).
     * NBT-encoded richer fields (inventory, equipment, effects) ride in
     * {@code *Snbt} string fields parsed on restore. */
    public static final class PlayerState {
        public String uuid;
        public String name;
        public double x;
        public double y;
        public double z;
        public String dimension;
        /**
         * Primitive fields are always written. Only the boxed ones below can be null and be
         * skipped on apply.
         */
        public float health;
        public int food;
        /**
         * SNBT from TagValueOutput with an "Items" list, parsed back by TagParser on restore.
         */
        public String inventorySnbt;
        /**
         * A compound keyed by equipment slot name. Empty slots are omitted.
         */
        public String equipmentSnbt;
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
