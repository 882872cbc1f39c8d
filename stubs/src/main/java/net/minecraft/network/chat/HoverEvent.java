// Stand-in for Minecraft's HoverEvent: what a piece of text shows when pointed at.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> kind) { return action == kind ? (T) value : null; }

    /** A kind of hover event. */
    public static final class Action<T> {
        /**
         * Minecraft also has SHOW_ITEM and SHOW_ENTITY.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        private final String name;

        private Action(String name) {
            this.name = name;
        }

        @Override public String toString() { return name; }
    }
}
