// Stand-in for Fabric API's ServerLivingEntityEvents: fired by the stand-in LivingEntity on fatal damage.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    // The death goes ahead only if every listener allows it; the first refusal stops the rest.
    public static final Event<AllowDeath> ALLOW_DEATH = new Event<>(ls -> (entity, source, amount) -> {
        for (AllowDeath l : ls) if (!l.allowDeath(entity, source, amount)) return false;
        return true;
    });

    public interface AllowDeath { boolean allowDeath(LivingEntity entity, DamageSource source, float amount); }
}
