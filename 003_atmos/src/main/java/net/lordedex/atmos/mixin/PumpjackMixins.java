/*
 * Mixin config plugin that decides, once at load, whether the pumpjack mixins apply. onLoad looks
 * up the mod file by id and compares its first mod's version string with READ_AGAINST, and
 * shouldApplyMixin then returns that one flag for every target. The other hooks add no mixins,
 * change no targets and do nothing before or after applying.
 */
package net.lordedex.atmos.mixin;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the pumpjack mixins only when the installed Create Diesel
 * Generators is the exact version they were read against.
 */
public final class PumpjackMixins implements IMixinConfigPlugin {

    /** The only Create Diesel Generators version the mixins apply to. */
    static final String READ_AGAINST = "1.21.1-1.3.15";

    /**
     * Set once in onLoad and read by every shouldApplyMixin call afterwards.
     */
    private boolean supported;

    @Override
    public void onLoad(String mixinPackage) {
        ModFileInfo cdg = FMLLoader.getLoadingModList().getModFileById("createdieselgenerators");
        // Requires the mod file to exist, to list at least one mod, and to carry an exact string
        // match on the first mod's version; any other version disables all the mixins.
        this.supported = cdg != null && !cdg.getMods().isEmpty()
                && READ_AGAINST.equals(cdg.getMods().get(0).getVersion().toString());
    }

    @Override
    public boolean shouldApplyMixin(String target, String mixin) {
        // The answer ignores the target and mixin names, so the mixins apply all together or not
        // at all.
        return supported;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // No mixins are added beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(String targetClass, ClassNode targetNode, String mixin, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClass, ClassNode targetNode, String mixin, IMixinInfo mixinInfo) {
    }
}
