// Stand-in for Minecraft's BlockState: a block's only state; the codec writes the block name.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    /**
     * Writes a bare string tag holding the block name, unlike Minecraft's codec, which writes a
     * compound with Name and Properties.
     */
    public static final Codec<BlockState> CODEC = Codec.of(s -> new StringTag(s.block.name.toString()), t -> {
        Block block = Blocks.byName(((StringTag) t).value());
        if (block == null) throw new IllegalArgumentException("unknown block " + t);
        return block.defaultBlockState();
    });

    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public SoundType getSoundType() {
        return block.soundType;
    }

    public MapColor getMapColor(Level level, BlockPos pos) {
        return block.mapColor;
    }

    public String toString() {
        return block.name.toString();
    }
}
