// Stand-in for Minecraft's MapColor: an RGB colour, NONE draws transparent.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor STONE = new MapColor(0x808080);
    public static final MapColor DIRT = new MapColor(0x8B5A2B);
    public static final MapColor GRASS = new MapColor(0x5FA040);
    public static final MapColor WOOD = new MapColor(0xA0784A);

    private final int rgb;

    private MapColor(int rgb) {
        this.rgb = rgb;
    }

    public int calculateARGBColor(Brightness brightness) {
        // Returns the colour unscaled, while Minecraft darkens each channel by the brightness.
        return rgb == 0 ? 0 : 0xFF000000 | rgb;
    }

    public enum Brightness {
        NORMAL
    }
}
