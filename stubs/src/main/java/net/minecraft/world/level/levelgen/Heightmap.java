// Stand-in for Minecraft's Heightmap: only the type the mod asks for.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types {
        WORLD_SURFACE
    }
}
