// Stand-in for Minecraft's MobEffectInstance: effect, duration in ticks, amplifier.
package net.minecraft.world.effect;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

public final class MobEffectInstance {
    /**
     * Only id, duration and amplifier are written; Minecraft also writes ambient, show_particles
     * and show_icon.
     */
    public static final Codec<MobEffectInstance> CODEC = Codec.of(e -> {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", e.effect.id().toString());
        tag.putInt("duration", e.duration);
        tag.putByte("amplifier", (byte) e.amplifier);
        return tag;
    }, t -> {
        CompoundTag tag = (CompoundTag) t;
        MobEffect effect = MobEffects.byName(tag.getString("id").orElse(""));
        if (effect == null) throw new IllegalArgumentException("unknown effect " + tag);
        return new MobEffectInstance(effect, tag.getIntOr("duration", 0), tag.getByteOr("amplifier", (byte) 0));
    });

    private final MobEffect effect;
    private final int duration;
    private final int amplifier;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffect getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }
}
