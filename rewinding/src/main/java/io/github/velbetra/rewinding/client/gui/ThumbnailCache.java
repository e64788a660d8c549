package io.github.velbetra.rewinding.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import io.github.velbetra.rewinding.Rewinding;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Client-side cache of thumbnail textures keyed by image hash. PNG bytes are decoded into a
 * {@link DynamicTexture} and registered with the texture manager so they render natively.
 */
public final class ThumbnailCache {
    /**
     * Width and height are the decoded image's pixel size; they are needed as UV and texture
     * dimensions when blitting.
     */
    public record Loaded(Identifier id, int width, int height) {
    }

    private static final Map<String, Loaded> TEXTURES = new ConcurrentHashMap<>();
    /** Image hashes we've already requested (so each image is fetched at most once). */
    private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();

    private ThumbnailCache() {
    }

    /** Decodes the raw PNG bytes for an image hash and registers a texture. Idempotent. */
    public static void accept(String hash, byte[] pngBytes) {
        // A hash that is already loaded is skipped so its texture is not registered twice.
        if (TEXTURES.containsKey(hash)) {
            return;
        }
        try {
            NativeImage image = NativeImage.read(pngBytes);
            DynamicTexture texture = new DynamicTexture(() -> "rewinding_thumb_" + hash, image);
            // The texture id uses at most the first 16 characters of the hash. A shorter hash is
            // used whole.
            Identifier id = Rewinding.id("thumb/" + hash.substring(0, Math.min(16, hash.length())));
            Minecraft.getInstance().getTextureManager().register(id, texture);
            // Stored only after registration succeeds. On a decode failure nothing is cached, and
            // since the hash stays in REQUESTED it is never fetched again until reset.
            TEXTURES.put(hash, new Loaded(id, image.getWidth(), image.getHeight()));
        } catch (IOException e) {
            Rewinding.LOGGER.warn("[rewinding] failed to decode thumbnail {}: {}", hash, e.getMessage());
        }
    }

    /** Returns the cached texture for an image hash, or {@code null} if not yet loaded/failed. */
    public static Loaded get(String hash) {
        return TEXTURES.get(hash);
    }

    /** Marks a hash as requested; returns {@code true} if it was <em>already</em> requested. */
    public static boolean alreadyRequested(String hash) {
        // Checks and marks in one atomic step, so only the first caller sees false and sends the
        // request.
        return !REQUESTED.add(hash);
    }

    /** Clears the cache and the requested set. Releases registered textures. */
    public static void reset() {
        // Textures are released before the map is cleared; clearing first would lose the ids
        // needed to release them.
        for (Loaded loaded : TEXTURES.values()) {
            Minecraft.getInstance().getTextureManager().release(loaded.id());
        }
        TEXTURES.clear();
        REQUESTED.clear();
    }
}
