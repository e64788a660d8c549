// Stand-in for Minecraft's MutableComponent: keys resolve against every assets/*/lang/en_us.json on the class path.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private final String literal;
    private final String key;
    private final Object[] args;
    private final EnumSet<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /**
     * Formats just pile up in a set here, while Minecraft's withStyle builds a Style in which a
     * later colour replaces an earlier one.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        style.add(format);
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.style.addAll(style);
        return copy;
    }

    @Override
    public Set<ChatFormatting> getStyle() {
        return Collections.unmodifiableSet(style);
    }

    @Override
    public String getString() {
        if (literal != null) {
            return literal;
        }
        Matcher m = PLACEHOLDER.matcher(Lang.TABLE.getOrDefault(key, key));
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String text = m.group();
            if (m.group(2).equals("%")) {
                text = "%";
            } else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (i < args.length) {
                    text = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        return m.appendTail(out).toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    /** The en_us table, read once from the class path on first use. */
    private static final class Lang {
        static final Map<String, String> TABLE = load();

        private static Map<String, String> load() {
            Map<String, String> table = new HashMap<>();
            try {
                for (URL url : Collections.list(MutableComponent.class.getClassLoader().getResources("assets"))) {
                    if (url.getProtocol().equals("jar")) {
                        Path jar = Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
                        try (FileSystem fs = FileSystems.newFileSystem(jar)) {
                            read(fs.getPath("/assets"), table);
                        }
                    } else {
                        read(Path.of(url.toURI()), table);
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("cannot read the lang files", e);
            }
            return table;
        }

        private static void read(Path assets, Map<String, String> table) throws IOException {
            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
                for (Path namespace : namespaces) {
                    Path file = namespace.resolve("lang/en_us.json");
                    if (Files.isRegularFile(file)) {
                        try (Reader reader = Files.newBufferedReader(file)) {
                            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                    .forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            }
        }
    }
}
