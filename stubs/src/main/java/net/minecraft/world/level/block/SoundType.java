// Stand-in for Minecraft's SoundType: a place sound, volume and pitch.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class SoundType {
    public static final SoundType STONE = new SoundType("stone", 1.0f, 1.0f);
    public static final SoundType GRAVEL = new SoundType("gravel", 1.0f, 1.0f);
    public static final SoundType GRASS = new SoundType("grass", 1.0f, 1.0f);
    public static final SoundType WOOD = new SoundType("wood", 1.0f, 1.0f);
    /**
     * Glass plays at pitch 1.2 here, unlike Minecraft, where glass uses pitch 1.0.
     */
    public static final SoundType GLASS = new SoundType("glass", 1.0f, 1.2f);

    private final SoundEvent placeSound;
    private final float volume;
    private final float pitch;

    private SoundType(String name, float volume, float pitch) {
        this.placeSound = new SoundEvent(Identifier.parse("block." + name + ".place"));
        this.volume = volume;
        this.pitch = pitch;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }
}
