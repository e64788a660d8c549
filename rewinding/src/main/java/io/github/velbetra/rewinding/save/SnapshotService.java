package io.github.velbetra.rewinding.save;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.github.velbetra.rewinding.RewindingConstants;
import io.github.velbetra.rewinding.rewind.RewindScheduler;
import io.github.velbetra.rewinding.util.AtomicFiles;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Façade over the save/restore core: orchestrates {@link ChunkSnapshotCodec},
 * {@link ObjectStore}, and {@link ManifestIndex} together with a
 * {@link RewindScheduler} for incremental restore.
 *
 * <p><b>Save</b> writes each targeted loaded chunk to the object store and
 * produces a manifest referencing the resulting blob hashes. Manifests are
 * written via tmp-file-then-atomic-move to avoid torn writes.
 *
 * <p><b>Restore</b> diffs only the chunks the snapshot captured against
 * the live world via {@link #diffChunk}, building a sparse change list of
 * the blocks that need to be rewritten, and hands it to
 * {@link RewindScheduler}.
 */
public final class SnapshotService {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path root;
    private final ObjectStore objectStore;
    private final ManifestIndex manifestIndex;

    public SnapshotService(Path root) throws IOException {
        this.root = root;
        this.objectStore = new ObjectStore(root.resolve("objects"));
        this.manifestIndex = ManifestIndex.scan(root.resolve("manifests"));
    }

    public ManifestIndex manifestIndex() {
        return manifestIndex;
    }

    public ObjectStore objectStore() {
        return objectStore;
    }

    /** Outcome of a save call. */
    public record Result(int chunkCount, int newBlobCount, int reusedBlobCount, SnapshotManifest manifest) {}

    /** Captures every loaded chunk within an 8-chunk square radius of every
     * player in {@code level}, and writes a snapshot manifest referencing the
     * resulting blob hashes. The manifest's single `dimension` field
     * reflects {@code level}. */
    public Result saveFull(MinecraftServer server, ServerLevel level, String name, String trigger) throws IOException {
        return save(level, name, trigger, "full", null, collectChunksAroundAllPlayers(server, level), null);
    }

    /** Captures the loaded chunks within a square radius of {@code radiusChunks}
     * chunks around {@code actor}'s current chunk. */
    public Result saveRegion(ServerLevel level, String name, String trigger, ServerPlayer actor, int radiusChunks) throws IOException {
        return saveRegion(level, name, trigger, actor, radiusChunks, null);
    }

    /** Overload that also stores the given player state (inventory,
     * XP, effects, etc.) in the manifest. */
    public Result saveRegion(ServerLevel level, String name, String trigger, ServerPlayer actor, int radiusChunks, SnapshotManifest.PlayerState playerState) throws IOException {
        List<LevelChunk> targets = collectChunksAroundCenter(level, actor.chunkPosition(), radiusChunks);
        SnapshotManifest.RegionBounds bounds = new SnapshotManifest.RegionBounds();
        // Chunk to block bounds: chunk 3 with radius 2 gives x1 = 1<<4 = 16 and x2 = (5<<4)+15 =
        // 95, both inclusive.
        bounds.x1 = (actor.chunkPosition().x() - radiusChunks) << 4;
        bounds.z1 = (actor.chunkPosition().z() - radiusChunks) << 4;
        bounds.x2 = ((actor.chunkPosition().x() + radiusChunks) << 4) + 15;
        bounds.z2 = ((actor.chunkPosition().z() + radiusChunks) << 4) + 15;
        bounds.y1 = level.getMinY();
        // The region always spans the level's full height.
        bounds.y2 = level.getMaxY();
        return save(level, name, trigger, "region", bounds, targets, playerState);
    }

    public Result save(ServerLevel level, String name, String trigger, String scope, SnapshotManifest.RegionBounds regionBounds, List<LevelChunk> targets, SnapshotManifest.PlayerState playerState) throws IOException {
        // A null or empty name falls back to the trigger, and then to "manual" in sanitizeName.
        String safeName = sanitizeName(name != null && !name.isEmpty() ? name : trigger);

        List<SnapshotManifest.ChunkEntry> entries = new ArrayList<>(targets.size());
        int newBlobs = 0;
        int reusedBlobs = 0;
        for (LevelChunk chunk : targets) {
            CompoundTag tag = ChunkSnapshotCodec.write(level, chunk);
            ObjectStore.PutResult result = objectStore.put(tag);
            if (result.wasNew()) newBlobs++;
            else reusedBlobs++;
            ChunkPos pos = chunk.getPos();
            entries.add(new SnapshotManifest.ChunkEntry(pos.x(), pos.z(), result.hash()));
        }

        SnapshotManifest manifest = new SnapshotManifest();
        manifest.id = UUID.randomUUID().toString();
        manifest.name = safeName;
        manifest.trigger = trigger;
        manifest.scope = scope;
        manifest.dimension = level.dimension().identifier().toString();
        manifest.tick = level.getGameTime();
        manifest.wallTimeEpochMs = Instant.now().toEpochMilli();
        manifest.regionBounds = regionBounds;
        manifest.chunks = entries;
        // An empty target list skips the thumbnail. renderThumbnail would otherwise build an image
        // with a non-positive size from the MAX/MIN sentinels.
        manifest.imageRef = targets.isEmpty() ? null : renderThumbnail(level, targets);
        manifest.playerState = playerState;

        writeManifestAtomically(manifest, safeName);
        manifestIndex.add(manifest);

        return new Result(targets.size(), newBlobs, reusedBlobs, manifest);
    }

    /** Renders a small top-block map-color PNG over the captured chunks and
     * stores it in the object store. Returns the resulting hash. The image is
     * a grid: one pixel per chunk, colored by the map color of the
     * world-surface block at the chunk's center. */
    private String renderThumbnail(ServerLevel level, List<LevelChunk> targets) throws IOException {
        // Compute chunk-grid bounds
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (LevelChunk chunk : targets) {
            minX = Math.min(minX, chunk.getPos().x());
            maxX = Math.max(maxX, chunk.getPos().x());
            minZ = Math.min(minZ, chunk.getPos().z());
            maxZ = Math.max(maxZ, chunk.getPos().z());
        }
        // The image is one pixel per chunk over the bounding box. For example, chunks x -3..4 give
        // a width of 8. Chunks in the box that were not captured stay transparent (ARGB 0).
        BufferedImage img = new BufferedImage(
            maxX - minX + 1, maxZ - minZ + 1, BufferedImage.TYPE_INT_ARGB);
        for (LevelChunk chunk : targets) {
            int localX = 8;
            int localZ = 8;
            int topY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
            BlockPos pos = new BlockPos(chunk.getPos().getMinBlockX() + localX, topY, chunk.getPos().getMinBlockZ() + localZ);
            BlockState state = level.getBlockState(pos);
            int argb = state.getMapColor(level, pos).calculateARGBColor(MapColor.Brightness.NORMAL);
            img.setRGB(chunk.getPos().x() - minX, chunk.getPos().z() - minZ, argb);
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);

        // Wrap the PNG bytes in a CompoundTag so it goes through the standard
        // object-store codec path.
        CompoundTag blob = new CompoundTag();
        blob.putByteArray("png", bos.toByteArray());
        return objectStore.put(blob).hash();
    }

    /** Returns the PNG bytes for a thumbnail hash, or null if not present. */
    public byte[] getThumbnailBytes(String hash) throws IOException {
        if (!objectStore.contains(hash)) return null;
        CompoundTag blob = objectStore.get(hash);
        return blob.getByteArray("png").orElse(null);
    }

    /** Restores {@code manifestId} on {@code server}. Captures the *current* state
     * for any chunks the snapshot touches as a new {@code auto_before_restore}
     * manifest before handing the block swap to {@code scheduler}, so the
     * rewind is undoable.
     *
     * <p>Returns false if the manifest or its dimension is unknown; otherwise
     * the scheduler's answer on whether the restore was accepted. */
    public boolean restore(MinecraftServer server, ServerPlayer actor, String manifestId, RewindScheduler scheduler) throws IOException {
        SnapshotManifest target = manifestIndex.find(manifestId);
        if (target == null) return false;

        ResourceKey<Level> dimensionKey = ResourceKey.create(
            Registries.DIMENSION,
            Identifier.parse(target.dimension)
        );

        ServerLevel level = server.getLevel(dimensionKey);
        if (level == null) return false;

        // Phase 1: decode every chunk the manifest references into paletted
        // section containers we can read block states from.
        // decodedChunks[i] corresponds to target.chunks.get(i).
        List<ChunkSnapshotCodec.DecodedChunk> decodedChunks = new ArrayList<>(target.chunks.size());
        for (SnapshotManifest.ChunkEntry entry : target.chunks) {
            // Decoding happens before the pre-restore save. A missing or corrupt blob throws here,
            // before anything is written.
            decodedChunks.add(ChunkSnapshotCodec.read(objectStore.get(entry.hash)));
        }

        // Capture the before-restore state of the same chunks so the user can
        // rewind back to it like any other snapshot.
        List<LevelChunk> liveChunks = new ArrayList<>(target.chunks.size());
        for (SnapshotManifest.ChunkEntry entry : target.chunks) {
            // getChunk may load or generate chunks that are not currently loaded. liveChunks keeps
            // the same index order as target.chunks.
            liveChunks.add(level.getChunk(entry.x, entry.z));
        }
        // Capture the current state of the snapshot's player, if online.
        SnapshotManifest.PlayerState beforePlayerState = null;
        if (target.playerState != null && target.playerState.uuid != null) {
            ServerPlayer owner = findOnlinePlayer(server, target.playerState.uuid);
            if (owner != null) {
                beforePlayerState = PlayerStateCodec.capture(owner);
            }
        }
        // The auto_before_restore snapshot has to be written before any block changes; otherwise
        // it would capture the already-restored world. It reuses the target's scope and bounds so
        // it covers the same chunks.
        save(level, null, "auto_before_restore", target.scope, target.regionBounds, liveChunks, beforePlayerState);

        // Phase 2: diff live vs decoded, section by section. Sections that
        // are empty on both sides are skipped.
        LongArrayList posList = new LongArrayList();
        IntArrayList  beforeList = new IntArrayList();
        IntArrayList  afterList = new IntArrayList();
        // Block-entity restore list, collected for every saved block entity
        // whose snapshot block is not air, independent of the block diff.
        List<RewindScheduler.BlockEntityRestore> blockEntityRestores = new ArrayList<>();

        for (int i = 0; i < target.chunks.size(); i++) {
            SnapshotManifest.ChunkEntry entry = target.chunks.get(i);
            LevelChunk live = liveChunks.get(i);
            ChunkSnapshotCodec.DecodedChunk decoded = decodedChunks.get(i);

            diffChunk(entry, live, decoded, posList, beforeList, afterList);

            for (CompoundTag beTag : decoded.blockEntities()) {
                BlockPos p = new BlockPos(
                    beTag.getIntOr("x", 0),
                    beTag.getIntOr("y", 0),
                    beTag.getIntOr("z", 0)
                );
                BlockState want = decodedStateAt(decoded, p);
                // Block entities whose snapshot block is air are dropped, because there is no
                // block to attach them to. This runs even where the block diff found no change.
                if (want.isAir()) continue;
                blockEntityRestores.add(new RewindScheduler.BlockEntityRestore(p, beTag, Block.getId(want)));
            }
        }

        // Phase 3: hand the diff off to the scheduler.
        long[] tickArr = new long[posList.size()];
        // Every change shares the current game time as its tick.
        Arrays.fill(tickArr, level.getGameTime());

        return scheduler.startRestore(
            dimensionKey,
            posList.toLongArray(), beforeList.toIntArray(), afterList.toIntArray(), tickArr,
            posList.size(),
            actor.getUUID(),
            blockEntityRestores,
            target.playerState
        );
    }

    /** Online {@link ServerPlayer} for {@code uuid}, or null if not online
     * or the UUID is malformed. */
    private static ServerPlayer findOnlinePlayer(MinecraftServer server, String uuid) {
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed string, which the
            // catch turns into null.
            return server.getPlayerList().getPlayer(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Returns the {@link BlockState} at {@code pos} in {@code decoded}, or
     * the AIR default state if the section is missing. */
    private static BlockState decodedStateAt(ChunkSnapshotCodec.DecodedChunk decoded, BlockPos pos) {
        // pos.getY() >> 4 gives the section index even for negative Y. For example, y=-1 falls in
        // section -1, and -1 & 15 gives 15 as the local y.
        PalettedContainer<BlockState> states = decoded.sectionsByY().get(pos.getY() >> 4);
        if (states == null) return Blocks.AIR.defaultBlockState();
        return states.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Walks one chunk's 16×16×16 sections, appending only changed
     * blocks to the parallel lists (before = snapshot id, after = live id).
     * Sections whose decoded slot is null (all air at snapshot time) are
     * skipped when the live section is also empty. */
    private static void diffChunk(
        SnapshotManifest.ChunkEntry entry,
        LevelChunk live,
        ChunkSnapshotCodec.DecodedChunk decoded,
        LongArrayList posList,
        IntArrayList  beforeList,
        IntArrayList  afterList
    ) {
        LevelChunkSection[] liveSections = live.getSections();
        int minSectionY = live.getMinSectionY();

        for (int sectionIdx = 0; sectionIdx < liveSections.length; sectionIdx++) {
            int sectionY = minSectionY + sectionIdx;
            PalettedContainer<BlockState> decodedContainer = decoded.sectionsByY().get(sectionY);
            LevelChunkSection liveSection = liveSections[sectionIdx];

            // A null decoded section means the snapshot held only air there, so comparing against
            // a live all-air section cannot produce any change.
            boolean bothEmpty = decodedContainer == null && liveSection.hasOnlyAir();
            if (bothEmpty) continue;

            PalettedContainer<BlockState> liveContainer = liveSection.getStates();

            for (int localY = 0; localY < 16; localY++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        BlockState liveState = liveContainer.get(localX, localY, localZ);
                        // With no decoded section, every live block here is compared against air
                        // and gets rewritten to air.
                        BlockState targetState = decodedContainer == null
                            ? Blocks.AIR.defaultBlockState()
                            : decodedContainer.get(localX, localY, localZ);

                        int liveId = Block.getId(liveState);
                        int targetId = Block.getId(targetState);
                        if (liveId == targetId) continue;

                        // Section-local x/z are offset by the chunk's block origin; e.g. chunk
                        // x=-2 gives (-2 << 4) = -32, so localX 0..15 maps to -32..-17.
                        int worldX = (entry.x << 4) + localX;
                        int worldY = (sectionY << 4) + localY;
                        int worldZ = (entry.z << 4) + localZ;
                        posList.add(BlockPos.asLong(worldX, worldY, worldZ));
                        // The names are inverted on purpose: "before" holds the snapshot id and
                        // "after" the live id, and the scheduler receives them in that order.
                        beforeList.add(targetId);
                        afterList.add(liveId);
                    }
                }
            }
        }
    }

    /** Deletes the manifest JSON file and removes it from the in-memory
     * index. Object-store blobs are not removed here — they may be
     * referenced by other snapshots. Returns true if a snapshot was found
     * and removed, false if {@code manifestId} is unknown. */
    public boolean delete(String manifestId) throws IOException {
        SnapshotManifest target = manifestIndex.find(manifestId);
        if (target == null) return false;
        if (target.filePath != null) {
            // The in-memory entry is removed even if the file is already gone.
            Files.deleteIfExists(target.filePath);
        }
        manifestIndex.remove(manifestId);
        return true;
    }

    /** Collects every loaded chunk within 8 chunks of any player in the
     * given level. Dedupes by chunk pos. */
    private static List<LevelChunk> collectChunksAroundAllPlayers(MinecraftServer server, ServerLevel level) {
        LongSet seen = new LongOpenHashSet();
        List<LevelChunk> targets = new ArrayList<>();
        // A radius of 8 gives a 17×17 chunk square around each player.
        int r = RewindingConstants.SAVE_RADIUS_CHUNKS;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players in other dimensions are excluded, because the manifest records a single
            // dimension.
            if (player.level() != level) continue;
            targets.addAll(collectChunksAroundCenterDedup(level, player.chunkPosition(), r, seen));
        }
        return targets;
    }

    private static List<LevelChunk> collectChunksAroundCenter(ServerLevel level, ChunkPos center, int radius) {
        return collectChunksAroundCenterDedup(level, center, radius, new LongOpenHashSet());
    }

    private static List<LevelChunk> collectChunksAroundCenterDedup(ServerLevel level, ChunkPos center, int radius, LongSet seen) {
        List<LevelChunk> targets = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // getChunkNow returns only chunks that are already loaded; unloaded ones are
                // skipped rather than loaded.
                LevelChunk chunk = level.getChunkSource().getChunkNow(center.x() + dx, center.z() + dz);
                if (chunk == null) continue;
                // seen.add returns false for chunks already collected, so overlapping player radii
                // add each chunk only once.
                if (seen.add(chunk.getPos().pack())) targets.add(chunk);
            }
        }
        return targets;
    }

    private void writeManifestAtomically(SnapshotManifest manifest, String safeName) throws IOException {
        Path manifestsDir = root.resolve("manifests");
        Files.createDirectories(manifestsDir);

        // Filename carries enough info to read without parsing JSON.
        String fileBase = manifest.wallTimeEpochMs + "-" + manifest.id.substring(0, 8) + "-" + safeName;
        Path dest = manifestsDir.resolve(fileBase + ".json");
        Path tmp = manifestsDir.resolve(fileBase + ".json.tmp");

        // The JSON is written to a .tmp file and then moved over the destination, so a reader
        // never sees a half-written manifest.
        Files.writeString(tmp, GSON.toJson(manifest), StandardCharsets.UTF_8);
        AtomicFiles.move(tmp, dest);
        // Stash the actual on-disk path so delete can remove the file.
        // Never serialized (transient on the field).
        manifest.filePath = dest;
    }

    /** Coerces arbitrary user input (e.g. player names, UUID dashes) into a
     * filesystem-safe fragment. Keeps a-z, 0-9, dash, underscore. */
    static String sanitizeName(String raw) {
        if (raw == null || raw.isEmpty()) return "manual";
        String cleaned = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "-");
        // Names are cut to 32 characters. Cleaning happens first, so an input made only of
        // disallowed characters becomes dashes and never an empty string.
        if (cleaned.length() > 32) cleaned = cleaned.substring(0, 32);
        return cleaned.isEmpty() ? "manual" : cleaned;
    }
}
