// Stand-in for Minecraft's ValueInput: only typed lists.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueInput {
    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);

    interface TypedInputList<T> extends Iterable<T> {
    }
}
