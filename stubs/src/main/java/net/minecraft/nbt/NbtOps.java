// Stand-in for Minecraft's NbtOps: the NBT DynamicOps the stand-in codecs work with.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public enum NbtOps implements DynamicOps<Tag> {
    INSTANCE
}
