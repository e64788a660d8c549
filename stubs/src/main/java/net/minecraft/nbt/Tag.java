// Stand-in for Minecraft's NBT tag: only the kinds Rewinding and the stand-in host write.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();

    void write(DataOutput out) throws IOException;

    /**
     * Returns the same object, so a copied ByteArrayTag shares its array, while Minecraft's copy
     * clones it.
     */
    default Tag copy() {
        return this;
    }

    static Tag read(byte id, DataInput in) throws IOException {
        return switch (id) {
            case 1 -> new ByteTag(in.readByte());
            case 3 -> new IntTag(in.readInt());
            case 7 -> {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                yield new ByteArrayTag(bytes);
            }
            case 8 -> new StringTag(in.readUTF());
            case 9 -> ListTag.load(in);
            case 10 -> CompoundTag.load(in);
            default -> throw new IOException("unknown tag type " + id);
        };
    }
}
