// Stand-in for Minecraft's ByteArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Equality compares the array reference, while Minecraft's ByteArrayTag compares contents.
 */
public record ByteArrayTag(byte[] value) implements Tag {
    public byte getId() {
        return 7;
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[B;");
        for (int i = 0; i < value.length; i++) sb.append(i == 0 ? "" : ",").append(value[i]).append('b');
        return sb.append(']').toString();
    }
}
