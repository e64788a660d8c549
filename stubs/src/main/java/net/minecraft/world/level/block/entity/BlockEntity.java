// Stand-in for Minecraft's BlockEntity: keeps its data tag (e.g. a chest's Items) and saves it with id, x, y, z.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    public final CompoundTag data;

    public BlockEntity(BlockPos pos, BlockState state, CompoundTag data) {
        this.pos = pos;
        this.state = state;
        this.data = data;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    /** Null when the block has no block entity or the tag's id is another block's. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, RegistryAccess access) {
        if (!state.getBlock().hasBlockEntity || !tag.getString("id").orElse("").equals(state.getBlock().name.toString())) return null;
        CompoundTag data = tag.copy();
        for (String key : new String[] {"id", "x", "y", "z", "keepPacked"}) data.remove(key);
        return new BlockEntity(pos, state, data);
    }

    public CompoundTag saveWithFullMetadata() {
        CompoundTag tag = data.copy();
        tag.putString("id", state.getBlock().name.toString());
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        tag.putByte("keepPacked", (byte) 0);
        return tag;
    }
}
