// Stand-in for Minecraft's Inventory: 36 slots (0-8 the hotbar) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public static int getSelectionSize() {
        return 9;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        // Any slot is taken; Minecraft throws IllegalArgumentException outside the hotbar 0 to 8.
        selected = slot;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public void save(ValueOutput.TypedOutputList<ItemStackWithSlot> out) {
        for (int i = 0; i < items.length; i++) {
            if (!items[i].isEmpty()) out.add(new ItemStackWithSlot(i, items[i]));
        }
    }

    public void load(ValueInput.TypedInputList<ItemStackWithSlot> in) {
        Arrays.fill(items, ItemStack.EMPTY);
        for (ItemStackWithSlot s : in) {
            if (s.slot() < items.length) items[s.slot()] = s.stack();
        }
    }
}
