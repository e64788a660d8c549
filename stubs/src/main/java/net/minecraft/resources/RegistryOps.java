// Stand-in for Minecraft's RegistryOps: the stand-in codecs need no registry lookups.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.RegistryAccess;

public final class RegistryOps<T> implements DynamicOps<T> {
    public static <T> RegistryOps<T> create(DynamicOps<T> ops, RegistryAccess access) {
        return new RegistryOps<>();
    }
}
