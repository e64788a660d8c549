// Stand-in for Minecraft's ServerChunkCache: looks up chunks that already exist.
package net.minecraft.server.level;

import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final Map<ChunkPos, LevelChunk> chunks;

    ServerChunkCache(Map<ChunkPos, LevelChunk> chunks) {
        this.chunks = chunks;
    }

    /** Null when the chunk was never made. */
    public LevelChunk getChunkNow(int x, int z) {
        return chunks.get(new ChunkPos(x, z));
    }
}
