// Stand-in for Minecraft's TextureManager: a map of registered texture ids.
package net.minecraft.client.renderer.texture;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new LinkedHashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    public void release(Identifier id) {
        // Only forgotten; Minecraft's release also closes the texture.
        textures.remove(id);
    }

    /** What is registered now (for tests). */
    public Map<Identifier, DynamicTexture> textures() {
        return Collections.unmodifiableMap(textures);
    }
}
