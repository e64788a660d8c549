// Stand-in for Minecraft's ListTag; each element is written with its own type byte.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public boolean add(Tag tag) {
        return list.add(tag);
    }

    public int size() {
        return list.size();
    }

    public Tag get(int i) {
        return list.get(i);
    }

    public Stream<CompoundTag> compoundStream() {
        return list.stream().filter(CompoundTag.class::isInstance).map(CompoundTag.class::cast);
    }

    public byte getId() {
        return 9;
    }

    /**
     * Minecraft writes one element type byte ahead of the count instead of one per element, so the
     * two byte layouts differ.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(list.size());
        for (Tag t : list) {
            out.writeByte(t.getId());
            t.write(out);
        }
    }

    static ListTag load(DataInput in) throws IOException {
        ListTag l = new ListTag();
        for (int n = in.readInt(); n > 0; n--) l.add(Tag.read(in.readByte(), in));
        return l;
    }

    public ListTag copy() {
        ListTag l = new ListTag();
        list.forEach(t -> l.add(t.copy()));
        return l;
    }

    public String toString() {
        return list.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
    }
}
