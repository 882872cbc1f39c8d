// Stand-in for Minecraft's InputConstants (blaze3d): keys by type and code, named as the game names them, and which keys are held.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    private InputConstants() {}

    public static final int KEY_RETURN = 257;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_SPACE = 32;

    /** The GLFW key names ("ENTER", "N", "LEFT_SHIFT"...) and codes, read from GLFW's constants without loading its natives. */
    private static final Map<String, Integer> CODES = new HashMap<>();
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        try (InputStream in = InputConstants.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
            if (in != null) new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                    if (name.startsWith("GLFW_KEY_") && value instanceof Integer code && code >= 0
                            && !name.equals("GLFW_KEY_LAST")) {
                        String key = name.substring("GLFW_KEY_".length());
                        CODES.put(key, code);
                        NAMES.putIfAbsent(code, key);
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The GLFW code of a key named as GLFW names it ("ENTER", "F1", "N"), or -1. */
    public static int codeOf(String glfwName) {
        return CODES.getOrDefault(glfwName.toUpperCase(Locale.ROOT), -1);
    }

    /** Keyboard keys, scan codes or mouse buttons. */
    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int code) {
            Key key = keys.get(code);
            if (key == null) {
                key = new Key(nameOf(this, code), this, code);
                keys.put(code, key);
            }
            return key;
        }
    }

    private static String nameOf(Type type, int code) {
        if (code == -1) return "key.keyboard.unknown";
        if (type == Type.MOUSE) return "key.mouse." + (code < 3 ? new String[] {"left", "right", "middle"}[code] : String.valueOf(code + 1));
        if (type == Type.SCANCODE) return "scancode." + code;
        String glfw = NAMES.get(code);
        return type.prefix + "." + (glfw == null ? String.valueOf(code) : glfw.toLowerCase(Locale.ROOT).replace('_', '.'));
    }

    /** One key or button. */
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() { return name; }

        public Type getType() { return type; }

        public int getValue() { return value; }

        /** What the player sees the key called: a letter or digit as itself, other keys by their name, a mouse button by its translated name. */
        public Component getDisplayName() {
            if (value == -1) return Component.translatable("key.keyboard.unknown");
            if (type == Type.MOUSE) return net.minecraft.locale.Language.getInstance().has(name) ? Component.translatable(name) : Component.translatable("key.mouse", value + 1);
            String glfw = NAMES.get(value);
            // Other keys show their GLFW name with spaces, such as LEFT SHIFT, where the game
            // shows the translated key name.
            return Component.literal(glfw == null ? String.valueOf(value) : glfw.replace('_', ' '));
        }

        @Override public String toString() { return name; }
    }

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** A key by its game name ("key.keyboard.n", "key.mouse.left"...). */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            if (type == Type.SCANCODE) continue;
            String prefix = type.prefix + ".";
            if (!name.startsWith(prefix)) continue;
            String rest = name.substring(prefix.length());
            if (type == Type.MOUSE) {
                return switch (rest) {
                    case "left" -> type.getOrCreate(0);
                    case "right" -> type.getOrCreate(1);
                    case "middle" -> type.getOrCreate(2);
                    default -> type.getOrCreate(Integer.parseInt(rest) - 1);
                };
            }
            int code = codeOf(rest.replace('.', '_'));
            return code < 0 ? UNKNOWN : type.getOrCreate(code);
        }
        return UNKNOWN;
    }

    /** The keys held down right now (the stand-in's client presses and releases them). */
    private static final Set<Integer> HELD = new HashSet<>();

    /**
     * The window is ignored and only keys held through hold() count; the game asks GLFW about that
     * window.
     */
    public static boolean isKeyDown(long window, int key) { return HELD.contains(key); }

    /** Holds or lets go of a key (stand-in: the client's key presses). */
    public static void hold(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }
}
