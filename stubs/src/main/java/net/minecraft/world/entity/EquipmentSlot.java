// Stand-in for Minecraft's EquipmentSlot: the armour and off-hand slots.
package net.minecraft.world.entity;

import java.util.Locale;

public enum EquipmentSlot {
    /**
     * No MAINHAND here.
     */
    HEAD, CHEST, LEGS, FEET, OFFHAND;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
