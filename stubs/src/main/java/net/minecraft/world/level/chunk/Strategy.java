// Stand-in for Minecraft's paletted-container Strategy: names the id map the container's values come from.
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMapper;

public record Strategy<T>(IdMapper<T> ids) {
    public static <T> Strategy<T> createForBlockStates(IdMapper<T> ids) {
        return new Strategy<>(ids);
    }
}
