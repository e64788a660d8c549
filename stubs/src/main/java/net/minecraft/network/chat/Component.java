// Stand-in for Minecraft's Component: literal or translated text; getString() gives the plain text.
package net.minecraft.network.chat;

import java.util.Set;

import net.minecraft.ChatFormatting;

public interface Component {
    String getString();

    MutableComponent copy();

    /**
     * A set of formats here, not Minecraft's Style.
     */
    Set<ChatFormatting> getStyle();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
