// Stand-in for Minecraft 1.21.1's Style: the formatting a component carries.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(EnumSet.noneOf(ChatFormatting.class));

    private final Set<ChatFormatting> formats;

    private Style(Set<ChatFormatting> formats) {
        this.formats = formats;
    }

    /** A colour replaces the previous colour; other formats add up, RESET clears all. */
    public Style applyFormats(ChatFormatting... formatting) {
        EnumSet<ChatFormatting> next = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        for (ChatFormatting format : formatting) {
            if (format == ChatFormatting.RESET) {
                next.clear();
                continue;
            }
            if (format.isColor()) {
                next.removeIf(ChatFormatting::isColor);
            }
            next.add(format);
        }
        return new Style(next);
    }

    public boolean has(ChatFormatting format) {
        return formats.contains(format);
    }

    public boolean isEmpty() {
        return formats.isEmpty();
    }
}
