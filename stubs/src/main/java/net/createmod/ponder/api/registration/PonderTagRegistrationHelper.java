// Stand-in for Ponder's PonderTagRegistrationHelper: registers Ponder tags and the components under them.
package net.createmod.ponder.api.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.ItemLike;

public class PonderTagRegistrationHelper<T> {
    /** A registered tag: its title and description keys, and its icon. */
    public record TagInfo(String title, String description, ItemLike icon, boolean inIndex) {}

    private final Map<T, TagInfo> tags = new LinkedHashMap<>();
    private final Map<T, List<T>> members = new LinkedHashMap<>();

    public Map<T, TagInfo> tags() { return tags; }

    public Map<T, List<T>> members() { return members; }

    public TagBuilder registerTag(T id) { return new TagBuilder(id); }

    public MultiTagBuilder.Tag<T> addToTag(T id) {
        List<T> into = members.computeIfAbsent(id, t -> new ArrayList<>());
        return new MultiTagBuilder.Tag<>() {
            @Override public MultiTagBuilder.Tag<T> add(T component) {
                into.add(component);
                return this;
            }
        };
    }

    public class TagBuilder {
        private final T id;
        private String title = "", description = "";
        private ItemLike icon;
        private boolean inIndex;

        TagBuilder(T id) {
            this.id = id;
        }

        public TagBuilder addToIndex() { inIndex = true; return this; }

        /**
         * Both flags are ignored and the item always becomes the icon, where Ponder's sets it as
         * icon or main item only as the flags say.
         */
        public TagBuilder item(ItemLike item, boolean useAsIcon, boolean useAsMainItem) { icon = item; return this; }

        public TagBuilder title(String key) { title = key; return this; }

        public TagBuilder description(String key) { description = key; return this; }

        public void register() { tags.put(id, new TagInfo(title, description, icon, inIndex)); }
    }
}
