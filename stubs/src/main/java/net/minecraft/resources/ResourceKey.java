// Stand-in for Minecraft's ResourceKey: a registry id and an entry id, equal by value.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(ResourceKey<?> registry, Identifier id) {
        return new ResourceKey<>(registry.identifier(), id);
    }
}
