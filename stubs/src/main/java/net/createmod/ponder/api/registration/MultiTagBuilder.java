// Stand-in for Ponder's MultiTagBuilder: adds components to a Ponder tag.
package net.createmod.ponder.api.registration;

public interface MultiTagBuilder {
    /** One tag, taking components. */
    interface Tag<T> {
        Tag<T> add(T component);
    }
}
