// Stand-in for Minecraft 1.21.1's ByteBufCodecs: the codecs of plain values.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    public static final StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(FriendlyByteBuf::writeInt, FriendlyByteBuf::readInt);
    public static final StreamCodec<FriendlyByteBuf, Double> DOUBLE = StreamCodec.of(FriendlyByteBuf::writeDouble, FriendlyByteBuf::readDouble);
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);

    private ByteBufCodecs() {}

    /** A list of at most maxSize elements, its length first; a longer one fails either way. */
    public static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((buffer, list) -> {
            // Oversized lists throw IllegalArgumentException here, while Minecraft throws an
            // EncoderException on write and a DecoderException on read.
            if (list.size() > maxSize) {
                throw new IllegalArgumentException("List of " + list.size() + " elements is longer than " + maxSize);
            }
            buffer.writeVarInt(list.size());
            list.forEach(value -> element.encode(buffer, value));
        }, buffer -> {
            int size = buffer.readVarInt();
            if (size > maxSize) {
                throw new IllegalArgumentException("List of " + size + " elements is longer than " + maxSize);
            }
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(element.decode(buffer));
            }
            return list;
        });
    }
}
