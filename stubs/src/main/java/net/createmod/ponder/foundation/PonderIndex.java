// Stand-in for Ponder's PonderIndex: the plugins, whose scenes and tags are registered as they are added.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

public final class PonderIndex {
    private PonderIndex() {}

    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    public static final PonderSceneRegistrationHelper<ResourceLocation> SCENES = new PonderSceneRegistrationHelper<>();
    public static final PonderTagRegistrationHelper<ResourceLocation> TAGS = new PonderTagRegistrationHelper<>();

    /**
     * Scenes and tags register at once here; Ponder's registers them later, when its index loads.
     */
    public static synchronized void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
        plugin.registerScenes(SCENES);
        plugin.registerTags(TAGS);
    }
}
