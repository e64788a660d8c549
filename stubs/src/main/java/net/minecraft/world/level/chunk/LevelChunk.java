// Stand-in for Minecraft's LevelChunk: sections of block states plus block entities; setBlockState is the mixin's target.
package net.minecraft.world.level.chunk;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    /**
     * Block entities iterate in ascending packed-position order here, where Minecraft's hash map
     * gives no set order.
     */
    private final Map<BlockPos, BlockEntity> blockEntities = new TreeMap<>(Comparator.comparingLong(BlockPos::asLong));

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[(level.getMaxY() - level.getMinY() + 1) >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getMinSectionY() {
        return level.getMinY() >> 4;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    private PalettedContainer<BlockState> states(BlockPos p) {
        // A y outside the chunk's sections throws an index error here, while Minecraft's
        // getBlockState returns air there.
        return sections[(p.getY() >> 4) - getMinSectionY()].getStates();
    }

    public BlockState getBlockState(BlockPos p) {
        return states(p).get(p.getX() & 15, p.getY() & 15, p.getZ() & 15);
    }

    /** Returns the previous state, or null when nothing changed. Replacing a block drops its block entity. */
    public BlockState setBlockState(BlockPos p, BlockState state, int flags) {
        BlockState old = states(p).getAndSet(p.getX() & 15, p.getY() & 15, p.getZ() & 15, state);
        if (old == state) return null;
        blockEntities.remove(p);
        // The new block entity starts with an empty data tag, rather than one made by the block
        // itself as in Minecraft.
        if (state.getBlock().hasBlockEntity) blockEntities.put(p.immutable(), new BlockEntity(p.immutable(), state, new CompoundTag()));
        return old;
    }

    public BlockEntity getBlockEntity(BlockPos p) {
        return blockEntities.get(p);
    }

    public void setBlockEntity(BlockEntity be) {
        blockEntities.put(be.getBlockPos(), be);
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return blockEntities.keySet();
    }

    public CompoundTag getBlockEntityNbtForSaving(BlockPos p, RegistryAccess access) {
        BlockEntity be = blockEntities.get(p);
        return be == null ? null : be.saveWithFullMetadata();
    }

    /** The y of the top non-air block at chunk-local x, z (min y - 1 when the column is empty). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = level.getMaxY(); y >= level.getMinY(); y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y;
        }
        return level.getMinY() - 1;
    }
}
