// Stand-in for Minecraft's Level: chunks made on demand, y -64 to 319, a game clock.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.parse("the_nether"));

    protected final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final ResourceKey<Level> dimension;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    /**
     * Every dimension, NETHER included, gets y -64 to 319 here. In Minecraft these bounds come
     * from the dimension type, and the nether is 0 to 255.
     */
    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    public RegistryAccess registryAccess() {
        // Always gives empty registries, where Minecraft's level returns the server's registries.
        return RegistryAccess.EMPTY;
    }

    /** Makes the chunk (all air) when it does not exist yet. */
    public LevelChunk getChunk(int x, int z) {
        // A missing chunk is made empty, all air, with no generation and no loading from disk as
        // in Minecraft.
        return chunks.computeIfAbsent(new ChunkPos(x, z), p -> new LevelChunk(this, p));
    }

    private LevelChunk chunkAt(BlockPos pos) {
        return pos.getY() < getMinY() || pos.getY() > getMaxY() ? null : chunks.get(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
    }

    public boolean isLoaded(BlockPos pos) {
        return chunkAt(pos) != null;
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) return false;
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, flags) != null;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity be) {
        LevelChunk chunk = chunkAt(be.getBlockPos());
        if (chunk != null) chunk.setBlockEntity(be);
    }
}
