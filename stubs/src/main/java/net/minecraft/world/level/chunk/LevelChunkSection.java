// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());

    public boolean hasOnlyAir() {
        for (int i = 0; i < 4096; i++) {
            if (!states.get(i & 15, i >> 8, i >> 4 & 15).isAir()) return false;
        }
        return true;
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }
}
