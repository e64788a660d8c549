// Stand-in for Minecraft's StreamCodec: writes a value to a buffer and reads it back, field by field.
package net.minecraft.network.codec;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    static <B, V> StreamCodec<B, V> unit(V value) {
        // Encoding here ignores the value and checks nothing, unlike Minecraft's unit, which
        // throws when the value differs from the fixed one.
        return fields(values -> value);
    }

    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            Function<T1, C> make) {
        return fields(v -> make.apply(cast(v[0])), c1, g1);
    }

    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2, BiFunction<T1, T2, C> make) {
        return fields(v -> make.apply(cast(v[0]), cast(v[1])), c1, g1, c2, g2);
    }

    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4, F4<T1, T2, T3, T4, C> make) {
        return fields(v -> make.apply(cast(v[0]), cast(v[1]), cast(v[2]), cast(v[3])), c1, g1, c2, g2, c3, g3, c4, g4);
    }

    static <B, C, T1, T2, T3, T4, T5, T6> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1,
            Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3,
            Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5,
            Function<C, T5> g5, StreamCodec<? super B, T6> c6, Function<C, T6> g6,
            F6<T1, T2, T3, T4, T5, T6, C> make) {
        return fields(v -> make.apply(cast(v[0]), cast(v[1]), cast(v[2]), cast(v[3]), cast(v[4]), cast(v[5])),
                c1, g1, c2, g2, c3, g3, c4, g4, c5, g5, c6, g6);
    }

    static <B, C, T1, T2, T3, T4, T5, T6, T7> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1,
            Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3,
            Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5,
            Function<C, T5> g5, StreamCodec<? super B, T6> c6, Function<C, T6> g6, StreamCodec<? super B, T7> c7,
            Function<C, T7> g7, F7<T1, T2, T3, T4, T5, T6, T7, C> make) {
        return fields(v -> make.apply(cast(v[0]), cast(v[1]), cast(v[2]), cast(v[3]), cast(v[4]), cast(v[5]),
                cast(v[6])), c1, g1, c2, g2, c3, g3, c4, g4, c5, g5, c6, g6, c7, g7);
    }

    interface F4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }

    interface F6<A, B, C, D, E, F, R> { R apply(A a, B b, C c, D d, E e, F f); }

    interface F7<A, B, C, D, E, F, G, R> { R apply(A a, B b, C c, D d, E e, F f, G g); }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }

    // parts alternates field codec and getter; fields go on the wire in that order.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <B, C> StreamCodec<B, C> fields(Function<Object[], C> make, Object... parts) {
        return new StreamCodec<>() {
            public C decode(B buf) {
                Object[] values = new Object[parts.length / 2];
                for (int i = 0; i < values.length; i++) values[i] = ((StreamCodec) parts[2 * i]).decode(buf);
                return make.apply(values);
            }

            public void encode(B buf, C value) {
                for (int i = 0; i < parts.length; i += 2)
                    ((StreamCodec) parts[i]).encode(buf, ((Function) parts[i + 1]).apply(value));
            }
        };
    }
}
