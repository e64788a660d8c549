// Stand-in for Minecraft's LivingEntity: health (20 max), equipment, effects; fatal damage asks ALLOW_DEATH.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20;
    private boolean dead;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0f, 20f);
    }

    /** Health is set first, so ALLOW_DEATH listeners see 0; the entity dies only if all allow it. */
    public boolean hurt(DamageSource source, float amount) {
        if (dead) return false;
        // No armour, invulnerability or Fabric ALLOW_DAMAGE check runs before health drops here.
        setHealth(health - amount);
        if (health <= 0 && ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) dead = true;
        return true;
    }

    public boolean isAlive() {
        return !dead;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    public boolean addEffect(MobEffectInstance effect) {
        // The new instance always replaces the old one; Minecraft merges them, keeping a higher
        // amplifier or longer duration.
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeAllEffects() {
        boolean had = !effects.isEmpty();
        effects.clear();
        return had;
    }
}
