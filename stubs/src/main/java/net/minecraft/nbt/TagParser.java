// Stand-in for Minecraft's TagParser: reads back the SNBT the stand-in tags print.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

public final class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) {
        this.s = s;
    }

    public static CompoundTag parseCompoundFully(String snbt) throws CommandSyntaxException {
        TagParser p = new TagParser(snbt);
        try {
            p.skip();
            if (p.peek() != '{') throw new IllegalArgumentException("expected '{'");
            Tag tag = p.value();
            p.skip();
            if (p.i < snbt.length()) throw new IllegalArgumentException("trailing data");
            return (CompoundTag) tag;
        } catch (RuntimeException e) {
            throw new CommandSyntaxException("bad SNBT at " + p.i + " (" + e.getMessage() + "): " + snbt);
        }
    }

    private char peek() {
        return s.charAt(i);
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private void expect(char c) {
        skip();
        if (s.charAt(i++) != c) throw new IllegalArgumentException("expected '" + c + "'");
    }

    /** Reads "item, item, ... close" after an opening bracket. */
    private void items(char close, Runnable item) {
        skip();
        if (peek() == close) {
            i++;
            return;
        }
        do {
            item.run();
            skip();
        } while (s.charAt(i++) == ',');
        if (s.charAt(i - 1) != close) throw new IllegalArgumentException("expected '" + close + "'");
    }

    private Tag value() {
        skip();
        char c = peek();
        if (c == '{') {
            i++;
            CompoundTag tag = new CompoundTag();
            items('}', () -> {
                skip();
                String key = peek() == '"' || peek() == '\'' ? quoted() : token();
                expect(':');
                tag.put(key, value());
            });
            return tag;
        }
        if (c == '[') {
            i++;
            // Only B; arrays are typed here, while Minecraft also reads I; int and L; long arrays.
            if (s.startsWith("B;", i)) {
                i += 2;
                List<Tag> values = new ArrayList<>();
                items(']', () -> values.add(value()));
                byte[] bytes = new byte[values.size()];
                for (int k = 0; k < bytes.length; k++) bytes[k] = ((ByteTag) values.get(k)).value();
                return new ByteArrayTag(bytes);
            }
            ListTag list = new ListTag();
            items(']', () -> list.add(value()));
            return list;
        }
        if (c == '"' || c == '\'') return new StringTag(quoted());
        String t = token();
        try {
            // Only plain ints and b-suffixed bytes become numbers, so 5L, 1.5d, true and the like
            // fall back to StringTag, where Minecraft gives numeric or byte tags.
            return Character.toLowerCase(t.charAt(t.length() - 1)) == 'b'
                    ? new ByteTag(Byte.parseByte(t.substring(0, t.length() - 1)))
                    : new IntTag(Integer.parseInt(t));
        } catch (NumberFormatException e) {
            return new StringTag(t);
        }
    }

    private String quoted() {
        char q = s.charAt(i++);
        StringBuilder sb = new StringBuilder();
        for (char c; (c = s.charAt(i++)) != q; ) sb.append(c == '\\' ? s.charAt(i++) : c);
        return sb.toString();
    }

    private String token() {
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "._+-".indexOf(s.charAt(i)) >= 0)) i++;
        if (i == start) throw new IllegalArgumentException("expected a value");
        return s.substring(start, i);
    }
}
