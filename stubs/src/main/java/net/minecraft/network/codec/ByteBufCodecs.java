// Stand-in for Minecraft's ByteBufCodecs: the field codecs Rewinding's payloads use, over netty bytes.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.function.IntFunction;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        public Integer decode(ByteBuf buf) {
            int value = 0;
            // No byte limit is applied in this stub, while Minecraft's VarInt reader throws after
            // five bytes.
            for (int shift = 0; ; shift += 7) {
                byte b = buf.readByte();
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return value;
            }
        }

        public void encode(ByteBuf buf, Integer value) {
            int v = value;
            while ((v & ~0x7F) != 0) {
                buf.writeByte((v & 0x7F) | 0x80);
                v >>>= 7;
            }
            buf.writeByte(v);
        }
    };

    public static final StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = new StreamCodec<>() {
        public byte[] decode(ByteBuf buf) {
            byte[] bytes = new byte[VAR_INT.decode(buf)];
            buf.readBytes(bytes);
            return bytes;
        }

        public void encode(ByteBuf buf, byte[] value) {
            VAR_INT.encode(buf, value.length);
            buf.writeBytes(value);
        }
    };

    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        // No length limit is checked here, while Minecraft's STRING_UTF8 rejects strings over
        // 32767 characters.
        public String decode(ByteBuf buf) {
            return new String(BYTE_ARRAY.decode(buf), StandardCharsets.UTF_8);
        }

        public void encode(ByteBuf buf, String value) {
            BYTE_ARRAY.encode(buf, value.getBytes(StandardCharsets.UTF_8));
        }
    };

    public static final StreamCodec<ByteBuf, Long> LONG = new StreamCodec<>() {
        public Long decode(ByteBuf buf) {
            return buf.readLong();
        }

        public void encode(ByteBuf buf, Long value) {
            buf.writeLong(value);
        }
    };

    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        public Boolean decode(ByteBuf buf) {
            return buf.readBoolean();
        }

        public void encode(ByteBuf buf, Boolean value) {
            buf.writeBoolean(value);
        }
    };

    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> element) {
        return new StreamCodec<>() {
            public C decode(B buf) {
                int size = VAR_INT.decode(buf);
                C values = factory.apply(size);
                for (int i = 0; i < size; i++) values.add(element.decode(buf));
                return values;
            }

            public void encode(B buf, C values) {
                VAR_INT.encode(buf, values.size());
                for (V value : values) element.encode(buf, value);
            }
        };
    }
}
