// Stand-in for Minecraft's ItemStack: an item and a count; the codec writes {count, id}.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    public static final Codec<ItemStack> CODEC = Codec.of(stack -> {
        if (stack.isEmpty()) throw new IllegalArgumentException("empty item stack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", stack.item.id().toString());
        tag.putInt("count", stack.count);
        return tag;
    }, t -> {
        CompoundTag tag = (CompoundTag) t;
        Item item = Items.byName(tag.getString("id").orElse(""));
        int count = tag.getIntOr("count", 1);
        // Counts above 99 pass here, where Minecraft's codec allows only 1 to 99.
        if (item == null || item == Items.AIR || count < 1) throw new IllegalArgumentException("bad item stack " + tag);
        return new ItemStack(item, count);
    });

    private final Item item;
    private final int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public String toString() {
        return count + " " + item.id();
    }
}
