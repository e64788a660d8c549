// Stand-in for Minecraft's ChunkPos.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    public long pack() {
        return (x & 0xFFFFFFFFL) | ((long) z << 32);
    }
}
