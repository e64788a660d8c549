// Stand-in for Minecraft's MobEffects: a couple of effects, found by name.
package net.minecraft.world.effect;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    private static final Map<String, MobEffect> BY_NAME = new HashMap<>();
    public static final MobEffect SPEED = register("speed");
    public static final MobEffect REGENERATION = register("regeneration");

    private static MobEffect register(String name) {
        MobEffect effect = new MobEffect(Identifier.parse(name));
        BY_NAME.put(effect.id().toString(), effect);
        return effect;
    }

    static MobEffect byName(String id) {
        return BY_NAME.get(id);
    }
}
