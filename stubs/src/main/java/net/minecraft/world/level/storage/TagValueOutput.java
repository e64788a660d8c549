// Stand-in for Minecraft's TagValueOutput: writes into a CompoundTag; values that fail to encode are dropped.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput implements ValueOutput {
    private final CompoundTag tag = new CompoundTag();

    public static TagValueOutput createWithContext(ProblemReporter reporter, RegistryAccess access) {
        // The reporter and access are ignored, so values that fail to encode go unreported.
        // Minecraft sends them to the reporter.
        return new TagValueOutput();
    }

    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        tag.put(key, list);
        return value -> codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresent(list::add);
    }

    public CompoundTag buildResult() {
        return tag;
    }
}
