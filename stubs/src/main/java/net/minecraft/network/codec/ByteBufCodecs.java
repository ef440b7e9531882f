// Stand-in for the game class net.minecraft.network.codec.ByteBufCodecs.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<FriendlyByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(FriendlyByteBuf buffer) {
            return buffer.readVarInt();
        }

        @Override
        public void encode(FriendlyByteBuf buffer, Integer value) {
            buffer.writeVarInt(value);
        }
    };

    StreamCodec<FriendlyByteBuf, Long> VAR_LONG = new StreamCodec<>() {
        @Override
        public Long decode(FriendlyByteBuf buffer) {
            return buffer.readVarLong();
        }

        @Override
        public void encode(FriendlyByteBuf buffer, Long value) {
            buffer.writeVarLong(value);
        }
    };

    static StreamCodec<FriendlyByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override
            public String decode(FriendlyByteBuf buffer) {
                return buffer.readUtf(maxLength);
            }

            @Override
            public void encode(FriendlyByteBuf buffer, String value) {
                buffer.writeUtf(value, maxLength);
            }
        };
    }

    static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> new StreamCodec<>() {
            @Override
            public List<V> decode(B buffer) {
                int n = buffer.readVarInt();
                // This stub throws a plain RuntimeException, both here and when encoding; the
                // game's codec throws netty's DecoderException and EncoderException, which are
                // both RuntimeExceptions.
                if (n > maxSize) throw new RuntimeException(n + " elements exceeded max size of: " + maxSize);
                List<V> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) out.add(element.decode(buffer));
                return out;
            }

            @Override
            public void encode(B buffer, List<V> value) {
                if (value.size() > maxSize) throw new RuntimeException(value.size() + " elements exceeded max size of: " + maxSize);
                buffer.writeVarInt(value.size());
                for (V v : value) element.encode(buffer, v);
            }
        };
    }
}
