// Stand-in for Minecraft's Item: just its id.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public record Item(Identifier id) {
}
