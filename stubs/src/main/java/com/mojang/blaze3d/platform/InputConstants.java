// Stand-in for blaze3d's InputConstants: key state from the stand-in Window, key names from GLFW's constants.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {}

    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }

    public enum Type {
        KEYSYM;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, Key::new);
        }
    }

    public static final class Key {
        private final int value;

        private Key(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public Component getDisplayName() {
            // Gives the GLFW constant's name, or "KEY_" plus the code, as literal text; real
            // Minecraft gives a translatable key name.
            return Component.literal(Names.BY_CODE.getOrDefault(value, "KEY_" + value));
        }
    }

    /**
     * "B", "LEFT_SHIFT", ... from GLFW's GLFW_KEY_* constants, read from the class file: initialising
     * the GLFW class would load its native library.
     */
    private static final class Names {
        static final Map<Integer, String> BY_CODE = new HashMap<>();

        static {
            try (InputStream in = GLFW.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public FieldVisitor visitField(int access, String name, String desc, String sig, Object value) {
                        if (name.startsWith("GLFW_KEY_") && !name.equals("GLFW_KEY_LAST") && value instanceof Integer code) {
                            BY_CODE.putIfAbsent(code, name.substring("GLFW_KEY_".length()));
                        }
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read GLFW's key names", e);
            }
        }
    }
}
