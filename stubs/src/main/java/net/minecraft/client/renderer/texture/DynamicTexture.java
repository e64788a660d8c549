// Stand-in for Minecraft's DynamicTexture: an image held in memory (nothing is uploaded).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture {
    private final NativeImage pixels;

    /**
     * The label is dropped; Minecraft uses it to name the GPU texture.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }
}
