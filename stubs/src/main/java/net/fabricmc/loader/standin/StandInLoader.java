// Stand-in for Fabric Loader: reads every fabric.mod.json on the class path and calls the mods' entrypoints.
// Their mixin configs are applied by MixinAgent, which has to be on as a -javaagent before any game class loads.
package net.fabricmc.loader.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class StandInLoader {
    private StandInLoader() {}

    private static boolean loaded;

    // Once per JVM: every mod's `main` entrypoints, then every mod's `client` ones.
    public static synchronized void loadMods() {
        if (loaded) return;
        loaded = true;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<JsonObject> mods = modJsons(loader);
        if (!MixinAgent.active && mods.stream().anyMatch(m -> !names(m, "mixins").isEmpty()))
            throw new IllegalStateException("mods name mixin configs, but the stubs jar is not on as -javaagent");
        for (JsonObject mod : mods)
            for (String name : names(mod.getAsJsonObject("entrypoints"), "main"))
                ((ModInitializer) create(loader, name)).onInitialize();
        for (JsonObject mod : mods)
            for (String name : names(mod.getAsJsonObject("entrypoints"), "client"))
                ((ClientModInitializer) create(loader, name)).onInitializeClient();
    }

    static List<JsonObject> modJsons(ClassLoader loader) {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(in).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    // The strings of an array member, or none when the object or member is missing.
    static List<String> names(JsonObject object, String member) {
        List<String> names = new ArrayList<>();
        if (object != null && object.has(member))
            for (JsonElement e : object.getAsJsonArray(member)) names.add(e.getAsString());
        return names;
    }

    private static Object create(ClassLoader loader, String className) {
        try {
            return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entrypoint " + className, e);
        }
    }
}
