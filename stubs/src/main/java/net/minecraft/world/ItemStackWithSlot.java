// Stand-in for Minecraft's ItemStackWithSlot: an inventory slot and its stack; the codec adds a "Slot" byte.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = Codec.of(s -> {
        CompoundTag tag = (CompoundTag) ItemStack.CODEC.encode(s.stack);
        tag.putByte("Slot", (byte) s.slot);
        return tag;
    }, t -> new ItemStackWithSlot(((CompoundTag) t).getByteOr("Slot", (byte) 0) & 255, ItemStack.CODEC.decode(t)));
}
