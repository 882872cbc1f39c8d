package net.lordedex.client;

import java.lang.reflect.Method;
import java.util.Locale;

import net.lordedex.PolisMod;

/**
 * Shader-pack awareness: asks Iris by reflection whether a pack is on and which, so the client
 * still runs, drawing without a pack, when Iris is absent.
 */
public final class Shaders {
    /** Iris's public API. */
    private static final String API = "net.irisshaders.iris.api.v0.IrisApi";
    /** Iris's main class, asked only for the current pack's name. */
    private static final String IRIS = "net.irisshaders.iris.Iris";

    /** How the wand is drawn: no pack, the opaque beam, or the translucent look. */
    public enum Look { NONE, BEAM, TRANSLUCENT }

    /** Pack name parts that get the translucent look in auto. */
    private static final String[] TRANSLUCENT_PACKS = {"photon", "bliss"};
    private static Method inUse; // IrisApi.isShaderPackInUse()
    private static Method packName; // Iris.getCurrentPackName(), null when missing
    private static Object api;
    private static Boolean present; // null = unprobed; cached so the render loop pays for a reflective lookup once
    private static Look said = Look.NONE; // the look last written to the log

    private Shaders() {
    }

    public static boolean packOn() {
        return look() != Look.NONE;
    }

    /** The look to draw with this frame: none when off or no pack is on, otherwise the chosen look,
     *  with auto going translucent only for known packs. */
    public static Look look() {
        String choice = Settings.shaderLook();
        // Off skips probing Iris altogether.
        if (Settings.LOOK_OFF.equals(choice) || !available())
            return Look.NONE;
        boolean on;
        try {
            // A null answer fails on unboxing and is handled like any other failure.
            on = (Boolean) inUse.invoke(api);
        } catch (ReflectiveOperationException | RuntimeException broken) {
            // Marks Iris absent for the rest of the session, so later frames do not ask again.
            present = false;
            PolisMod.LOGGER.warn("Polis: Iris did not answer whether a shader pack is on; drawing without one");
            return Look.NONE;
        }
        Look look = !on
            ? Look.NONE
            : Settings.LOOK_BEAM.equals(choice)
                ? Look.BEAM
                : Settings.LOOK_TRANSLUCENT.equals(choice)
                    ? Look.TRANSLUCENT
                    : translucentPack()
                        ? Look.TRANSLUCENT : Look.BEAM;
        // Logged once per change, never per frame.
        if (look != said) {
            said = look;
            PolisMod.LOGGER.info("Polis: shader look {}", look.name().toLowerCase(Locale.ROOT));
        }
        return look;
    }

    /** Whether the current pack's name names one of the translucent packs. */
    private static boolean translucentPack() {
        if (packName == null)
            return false;
        String name;
        try {
            // Invoked with no receiver, as a static method.
            name = String.valueOf(packName.invoke(null)).toLowerCase(Locale.ROOT);
        } catch (ReflectiveOperationException | RuntimeException moved) {
            // Not retried; auto then always picks the beam.
            packName = null;
            return false;
        }
        for (String word : TRANSLUCENT_PACKS) {
            // Substring match on the lowercased name, so any name containing a listed word counts.
            if (name.contains(word))
                return true;
        }
        return false;
    }

    /** Whether Iris's API is there; probed on first call, the answer cached after. */
    private static boolean available() {
        if (present != null)
            return present;
        return find();
    }

    private static boolean find() {
        try {
            Class<?> type = Class.forName(API);
            api = type.getMethod("getInstance").invoke(null);
            inUse = type.getMethod("isShaderPackInUse");
            // A null instance counts as Iris being absent.
            present = api != null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException missing) {
            present = false;
        }
        // Optional: only the auto look asks for the pack's name.
        try {
            // Looked up even when the API is missing; it is only used once available() is true.
            packName = Class.forName(IRIS).getMethod("getCurrentPackName");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException internal) {
            packName = null;
        }
        return present;
    }
}
