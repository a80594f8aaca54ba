// Stand-in for Mojang DataFixerUpper's Codec: turns a value into saved data (an NBT tag here) and back.
package com.mojang.serialization;

import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public Tag encode(String value) {
            return StringTag.valueOf(value);
        }

        @Override
        public String decode(Tag tag) {
            return tag.getAsString();
        }
    };

    Tag encode(A value);

    A decode(Tag tag);
}
