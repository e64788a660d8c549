// Stand-in for Minecraft's RegistryAccess: passed around, never looked into.
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
