// Stand-in for Minecraft's TagValueInput: reads from a CompoundTag; entries that fail to decode are skipped.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.ProblemReporter;

public final class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    public static TagValueInput create(ProblemReporter reporter, RegistryAccess access, CompoundTag tag) {
        // The reporter and access are ignored, so entries that fail to decode are dropped
        // silently. Minecraft reports them to the reporter.
        return new TagValueInput(tag);
    }

    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        ListTag list = tag.getListOrEmpty(key);
        List<T> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) codec.parse(NbtOps.INSTANCE, list.get(i)).result().ifPresent(values::add);
        return values::iterator;
    }
}
