// Stand-in for Minecraft's PalettedContainer: 16x16x16 values; the codec writes a palette plus one index byte per entry.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class PalettedContainer<T> {
    private final T fill;
    /** Null while every entry is still the fill value. */
    private Object[] data;

    public PalettedContainer(T fill) {
        this.fill = fill;
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return data == null ? fill : (T) data[index(x, y, z)];
    }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        if (data == null) {
            if (value == fill) return fill;
            data = new Object[4096];
            Arrays.fill(data, fill);
        }
        T old = (T) data[index(x, y, z)];
        data[index(x, y, z)] = value;
        return old;
    }

    /** {palette: [values], data: 4096 palette indices}; "data" is left out when the palette has one entry. */
    public static <T> Codec<PalettedContainer<T>> codecRW(Codec<T> valueCodec, Strategy<T> strategy, T fill) {
        // Writes one index byte per entry and rejects palettes larger than 256. Minecraft packs
        // indices into a long array with only as many bits as the palette needs.
        return Codec.of(c -> {
            List<T> palette = new ArrayList<>();
            byte[] indices = new byte[4096];
            for (int i = 0; i < 4096; i++) {
                T v = c.get(i & 15, i >> 8, i >> 4 & 15);
                int p = palette.indexOf(v);
                if (p < 0) {
                    p = palette.size();
                    palette.add(v);
                }
                indices[i] = (byte) p;
            }
            if (palette.size() > 256) throw new IllegalArgumentException("palette too large");
            ListTag paletteTag = new ListTag();
            palette.forEach(v -> paletteTag.add(valueCodec.encode(v)));
            CompoundTag tag = new CompoundTag();
            tag.put("palette", paletteTag);
            if (palette.size() > 1) tag.putByteArray("data", indices);
            return tag;
        }, t -> {
            CompoundTag tag = (CompoundTag) t;
            ListTag paletteTag = tag.getListOrEmpty("palette");
            if (paletteTag.size() == 0) throw new IllegalArgumentException("empty palette");
            List<T> palette = new ArrayList<>();
            for (int i = 0; i < paletteTag.size(); i++) palette.add(valueCodec.decode(paletteTag.get(i)));
            byte[] indices = paletteTag.size() == 1 ? new byte[4096]
                    : tag.getByteArray("data").orElseThrow(() -> new IllegalArgumentException("missing data"));
            if (indices.length != 4096) throw new IllegalArgumentException("data has " + indices.length + " entries");
            PalettedContainer<T> c = new PalettedContainer<>(fill);
            for (int i = 0; i < 4096; i++) {
                int p = indices[i] & 255;
                if (p >= palette.size()) throw new IllegalArgumentException("palette index " + p + " out of range");
                c.getAndSet(i & 15, i >> 8, i >> 4 & 15, palette.get(p));
            }
            return c;
        });
    }
}
