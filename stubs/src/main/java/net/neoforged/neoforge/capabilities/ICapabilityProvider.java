// Stand-in for NeoForge's ICapabilityProvider: gives a capability for an object, in a context (a side, or nothing).
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
