// Stand-in for Minecraft's Blocks: a handful of blocks, found by name.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private static final Map<String, Block> BY_NAME = new HashMap<>();
    public static final Block AIR = register("air", MapColor.NONE, SoundType.STONE, false);
    public static final Block STONE = register("stone", MapColor.STONE, SoundType.STONE, false);
    public static final Block DIRT = register("dirt", MapColor.DIRT, SoundType.GRAVEL, false);
    public static final Block GRASS_BLOCK = register("grass_block", MapColor.GRASS, SoundType.GRASS, false);
    public static final Block OAK_PLANKS = register("oak_planks", MapColor.WOOD, SoundType.WOOD, false);
    public static final Block GLASS = register("glass", MapColor.NONE, SoundType.GLASS, false);
    public static final Block CHEST = register("chest", MapColor.WOOD, SoundType.WOOD, true);

    private static Block register(String name, MapColor color, SoundType sound, boolean blockEntity) {
        Block block = new Block(Identifier.parse(name), color, sound, blockEntity);
        BY_NAME.put(block.name.toString(), block);
        return block;
    }

    /** Null for an unknown name. */
    public static Block byName(String id) {
        return BY_NAME.get(id);
    }
}
