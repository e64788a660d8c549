// Stand-in for DataFixerUpper's Codec, for NBT only: encode to and decode from a Tag, failures as error results.
package com.mojang.serialization;

import java.util.function.Function;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    /** Throws a RuntimeException when the value cannot be written. */
    Tag encode(A value);

    /** Throws a RuntimeException on bad data. */
    A decode(Tag tag);

    /**
     * The ops argument is ignored here; the result is always an NBT Tag.
     */
    @SuppressWarnings("unchecked")
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            return DataResult.success((T) encode(value));
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e));
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(decode((Tag) input));
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e));
        }
    }

    static <A> Codec<A> of(Function<A, Tag> encoder, Function<Tag, A> decoder) {
        return new Codec<>() {
            public Tag encode(A value) {
                return encoder.apply(value);
            }

            public A decode(Tag tag) {
                return decoder.apply(tag);
            }
        };
    }
}
