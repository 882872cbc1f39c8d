// Stand-in for Minecraft's Advancement: a parent, a display title and the criteria to earn it.
package net.minecraft.advancements;

import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, Component title, Set<String> criteria) {
}
