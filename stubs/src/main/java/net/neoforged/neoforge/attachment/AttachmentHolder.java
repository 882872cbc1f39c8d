// Stand-in for NeoForge's AttachmentHolder: the data attachments an entity, a chunk or a block entity keeps, by type.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

public abstract class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    /** The data of a type, made from its default when there is none yet. */
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) { return (T) attachments.computeIfAbsent(type, AttachmentType::create); }

    public <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }

    @SuppressWarnings("unchecked")
    public <T> T setData(Supplier<AttachmentType<T>> type, T data) { return (T) attachments.put(type.get(), data); }

    public boolean hasData(Supplier<? extends AttachmentType<?>> type) { return attachments.containsKey(type.get()); }

    @SuppressWarnings("unchecked")
    public <T> T removeData(Supplier<AttachmentType<T>> type) { return (T) attachments.remove(type.get()); }

    /**
     * Moves every attachment to another holder, leaving this one with none: a player's respawn leaves the old data on the
     * original body, as the game's fresh body only gets the types copied on death (the mods mark none).
     */
    public void moveAttachmentsTo(AttachmentHolder to) {
        to.attachments.putAll(attachments);
        attachments.clear();
    }

    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) { return (T) attachments.get(type.get()); }
}
