// Stand-in for Minecraft's CompoundTag. Keys are kept sorted, so the same content always gives the same bytes and SNBT.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new TreeMap<>();

    /**
     * A null tag is stored without complaint in this stub, while Minecraft's put throws
     * IllegalArgumentException for it.
     */
    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void putInt(String key, int v) {
        put(key, new IntTag(v));
    }

    public void putByte(String key, byte v) {
        put(key, new ByteTag(v));
    }

    public void putString(String key, String v) {
        put(key, new StringTag(v));
    }

    public void putByteArray(String key, byte[] v) {
        put(key, new ByteArrayTag(v));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    /**
     * Only an IntTag is read here, while Minecraft's getIntOr also accepts other numeric tags,
     * such as a ByteTag, and converts their value.
     */
    public int getIntOr(String key, int fallback) {
        return tags.get(key) instanceof IntTag t ? t.value() : fallback;
    }

    public byte getByteOr(String key, byte fallback) {
        return tags.get(key) instanceof ByteTag t ? t.value() : fallback;
    }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag t ? Optional.of(t.value()) : Optional.empty();
    }

    public Optional<byte[]> getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag t ? Optional.of(t.value()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag t ? Optional.of(t) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        return tags.get(key) instanceof ListTag t ? t : new ListTag();
    }

    public <T> void store(String key, Codec<T> codec, DynamicOps<Tag> ops, T value) {
        put(key, codec.encodeStart(ops, value).getOrThrow());
    }

    public <T> Optional<T> read(String key, Codec<T> codec, DynamicOps<Tag> ops) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : codec.parse(ops, t).result();
    }

    public byte getId() {
        return 10;
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    static CompoundTag load(DataInput in) throws IOException {
        CompoundTag c = new CompoundTag();
        for (byte id; (id = in.readByte()) != 0; ) {
            String key = in.readUTF();
            c.put(key, Tag.read(id, in));
        }
        return c;
    }

    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.put(k, v.copy()));
        return c;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        tags.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "")
                .append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(v));
        return sb.append('}').toString();
    }
}
