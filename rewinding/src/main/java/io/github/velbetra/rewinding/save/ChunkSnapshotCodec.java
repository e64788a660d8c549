/*
 * Converts a loaded chunk's block-state palettes and block-entity NBT into a versioned
 * CompoundTag, and parses that tag back into a DecodedChunk. write records the chunk coordinates
 * and lowest section Y, then adds one entry per section, with palette data only for sections that
 * are not all air. read rejects any version other than 1 and rebuilds a map from section Y to
 * palette, plus the raw block-entity tags. Both directions share BLOCK_STATES_CODEC, so a blob is
 * decoded with the same palette strategy and air default it was encoded with.
 */
package io.github.velbetra.rewinding.save;

import com.mojang.serialization.Codec;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.Strategy;

/**
 * The chunk-blob representation. Only the following is serialized:
 *
 * <ul>
 *   <li>each non-empty section's {@code block_states} palette (via {@link #BLOCK_STATES_CODEC}),</li>
 *   <li>block-entity NBT (excluding the {@code keepPacked} marker).</li>
 * </ul>
 *
 * <p>No heightmaps, lighting, or entity data are stored.
 */
public final class ChunkSnapshotCodec {

    private ChunkSnapshotCodec() {}

    /** Codec for a section's block-state palette. */
    public static final Codec<PalettedContainer<BlockState>> BLOCK_STATES_CODEC = PalettedContainer.codecRW(
            BlockState.CODEC,
            Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY),
            Blocks.AIR.defaultBlockState()
    );

    /** Serialize a chunk to the v1 blob structure. */
    public static CompoundTag write(ServerLevel level, LevelChunk chunk) {
        CompoundTag root = new CompoundTag();
        root.putInt("v", 1);
        root.putInt("xPos", chunk.getPos().x());
        root.putInt("zPos", chunk.getPos().z());
        root.putInt("minSectionY", chunk.getMinSectionY());

        ListTag sections = new ListTag();
        LevelChunkSection[] secs = chunk.getSections();
        for (int i = 0; i < secs.length; i++) {
            CompoundTag sectionTag = new CompoundTag();
            // Section Y is derived from the array index, e.g. with minSectionY -4, index 0 is
            // stored as y -4 and index 5 as y 1.
            sectionTag.putInt("y", chunk.getMinSectionY() + i);
            // All-air sections still get an entry holding only "y"; read skips entries without
            // block_states, so such sections are absent from sectionsByY.
            if (!secs[i].hasOnlyAir()) {
                // getOrThrow turns an encoding error into an unchecked exception, which aborts the
                // whole write.
                sectionTag.put("block_states",
                        BLOCK_STATES_CODEC.encodeStart(NbtOps.INSTANCE, secs[i].getStates()).getOrThrow());
            }
            sections.add(sectionTag);
        }
        root.put("sections", sections);

        ListTag blockEntities = new ListTag();
        for (BlockPos pos : chunk.getBlockEntitiesPos()) {
            CompoundTag beTag = chunk.getBlockEntityNbtForSaving(pos, level.registryAccess());
            // Positions whose block entity yields no saved NBT are left out of the list.
            if (beTag != null) {
                beTag.remove("keepPacked");
                blockEntities.add(beTag);
            }
        }
        root.put("block_entities", blockEntities);
        return root;
    }

    /** The decoded chunk data, ready to apply back onto a {@link LevelChunk}. */
    public record DecodedChunk(
            int xPos,
            int zPos,
            Map<Integer, PalettedContainer<BlockState>> sectionsByY,
            List<CompoundTag> blockEntities
    ) {}

    /** Parse a v1 blob. Throws {@link IOException} on a version mismatch or corrupt palette. */
    public static DecodedChunk read(CompoundTag root) throws IOException {
        // A blob with no "v" key reads as version 0 and is rejected below.
        int version = root.getIntOr("v", 0);
        if (version != 1) {
            throw new IOException("unsupported chunk snapshot version " + version + " (expected 1)");
        }
        // Missing coordinates silently default to 0 rather than failing.
        int xPos = root.getIntOr("xPos", 0);
        int zPos = root.getIntOr("zPos", 0);

        Map<Integer, PalettedContainer<BlockState>> sectionsByY = new HashMap<>();
        try {
            // A missing sections list is treated as empty, and only compound elements are
            // iterated.
            for (CompoundTag sectionTag : root.getListOrEmpty("sections").compoundStream().toList()) {
                int y = sectionTag.getIntOr("y", 0);
                sectionTag.getCompound("block_states").ifPresent(stateTag -> {
                    PalettedContainer<BlockState> container = BLOCK_STATES_CODEC
                            .parse(NbtOps.INSTANCE, stateTag).getOrThrow();
                    // If two entries share a y, the later one overwrites the earlier.
                    sectionsByY.put(y, container);
                });
            }
        } catch (RuntimeException e) {
            // Palette parse failures surface as RuntimeException from getOrThrow and are rewrapped
            // so callers only handle IOException.
            throw new IOException("corrupt chunk snapshot blob", e);
        }

        // Block-entity tags are passed through unvalidated, outside the try, so they never trigger
        // the corrupt-blob error.
        List<CompoundTag> blockEntities = root.getListOrEmpty("block_entities")
                .compoundStream().toList();

        return new DecodedChunk(xPos, zPos, sectionsByY, blockEntities);
    }
}
