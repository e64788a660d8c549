// Stand-in for Minecraft's KeyMapping: a named key binding counting presses of its key made with no screen open.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** Every registered mapping (filled by KeyMappingHelper); the client clicks them on key presses. */
    public static final List<KeyMapping> ALL = new ArrayList<>();
    final String name;
    int key;
    int clicks;

    /**
     * The category is dropped here; Minecraft's KeyMapping keeps it.
     */
    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
    }

    public boolean consumeClick() {
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
