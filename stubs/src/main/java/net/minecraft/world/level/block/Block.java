// Stand-in for Minecraft's Block: one state per block, state ids in registration order.
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class Block {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    public final Identifier name;
    public final MapColor mapColor;
    public final SoundType soundType;
    public final boolean hasBlockEntity;
    private final BlockState defaultState;

    public Block(Identifier name, MapColor mapColor, SoundType soundType, boolean hasBlockEntity) {
        this.name = name;
        this.mapColor = mapColor;
        this.soundType = soundType;
        this.hasBlockEntity = hasBlockEntity;
        this.defaultState = new BlockState(this);
        BLOCK_STATE_REGISTRY.add(defaultState);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public static int getId(BlockState state) {
        return BLOCK_STATE_REGISTRY.getId(state);
    }

    /** Unknown ids give air. */
    public static BlockState stateById(int id) {
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState state = BLOCK_STATE_REGISTRY.byId(id);
        return state == null ? air : state;
    }
}
