// Stand-in for Minecraft's Items: a few items, found by name.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class Items {
    private static final Map<String, Item> BY_NAME = new HashMap<>();
    public static final Item AIR = register("air");
    public static final Item STONE = register("stone");
    public static final Item DIRT = register("dirt");
    public static final Item DIAMOND = register("diamond");
    public static final Item APPLE = register("apple");
    public static final Item DIAMOND_HELMET = register("diamond_helmet");

    private static Item register(String name) {
        Item item = new Item(Identifier.parse(name));
        BY_NAME.put(item.id().toString(), item);
        return item;
    }

    static Item byName(String id) {
        return BY_NAME.get(id);
    }
}
