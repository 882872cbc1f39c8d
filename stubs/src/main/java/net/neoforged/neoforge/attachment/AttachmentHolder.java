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

    /** The attachments whose types are saved, under the types' registered ids; null when there is none. */
    public net.minecraft.nbt.CompoundTag serializeAttachments(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        attachments.forEach((type, value) -> {
            var id = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            var saved = id == null ? null : type.write(value, registries);
            if (saved != null) tag.put(id.toString(), saved);
        });
        return tag.isEmpty() ? null : tag;
    }

    /** Reads back what {@link #serializeAttachments} wrote; a type no longer registered is left out. */
    public void deserializeAttachments(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            AttachmentType<?> type = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.get(net.minecraft.resources.ResourceLocation.tryParse(key));
            Object value = type == null ? null : type.read(tag.get(key), registries);
            if (value != null) attachments.put(type, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) { return (T) attachments.get(type.get()); }
}
