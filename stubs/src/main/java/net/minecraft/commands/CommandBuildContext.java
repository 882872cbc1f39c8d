// Stand-in for Minecraft's CommandBuildContext: the registries argument types read ids from; the stand-in reads the built-in ones directly.
package net.minecraft.commands;

public class CommandBuildContext {
}
