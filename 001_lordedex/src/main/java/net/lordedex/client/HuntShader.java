/*
 * Builds the hunt field shader from the polis:hunt_field resource with the block vertex format
 * when shaders are registered, and publishes it through STATE. The instance only arrives later
 * through the registration callback, so STATE reads the field each time it is used and yields null
 * before that.
 */
package net.lordedex.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Loads the hunt field shader and exposes it as a render state. */
final class HuntShader {
    private static ShaderInstance shader;
    static final RenderStateShard.ShaderStateShard STATE =
            new RenderStateShard.ShaderStateShard(() -> shader);

    private HuntShader() {}

    static void register(RegisterShadersEvent event) {
        try {
            var found = new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("polis", "hunt_field"),
                    DefaultVertexFormat.BLOCK);
            event.registerShader(found, ready -> shader = ready);
        } catch (IOException failure) {
            // Rethrown unchecked because register declares no checked exceptions, so a missing or
            // broken shader fails the event.
            throw new UncheckedIOException("Could not load the Polis hunt field shader", failure);
        }
    }
}
