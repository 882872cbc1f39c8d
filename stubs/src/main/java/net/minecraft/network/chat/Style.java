// Stand-in for Minecraft's Style: colour, emphasis and events of a piece of text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final HoverEvent hoverEvent;
    private final ClickEvent clickEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, HoverEvent hoverEvent, ClickEvent clickEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.hoverEvent = hoverEvent;
        this.clickEvent = clickEvent;
    }

    public TextColor getColor() { return color; }

    public boolean isBold() { return Boolean.TRUE.equals(bold); }

    public boolean isItalic() { return Boolean.TRUE.equals(italic); }

    public boolean isUnderlined() { return Boolean.TRUE.equals(underlined); }

    public HoverEvent getHoverEvent() { return hoverEvent; }

    public ClickEvent getClickEvent() { return clickEvent; }

    public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined, hoverEvent, clickEvent); }

    public Style withColor(ChatFormatting f) { return f == null ? this : withColor(TextColor.fromLegacyFormat(f)); }

    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }

    public Style withBold(Boolean b) { return new Style(color, b, italic, underlined, hoverEvent, clickEvent); }

    public Style withItalic(Boolean i) { return new Style(color, bold, i, underlined, hoverEvent, clickEvent); }

    public Style withUnderlined(Boolean u) { return new Style(color, bold, italic, u, hoverEvent, clickEvent); }

    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, underlined, e, clickEvent); }

    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, hoverEvent, e); }

    /** This style with one formatting code applied. */
    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case RESET -> EMPTY;
            default -> f.isColor() ? withColor(f) : this;
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    /** This style, its unset parts taken from the parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                hoverEvent != null ? hoverEvent : parent.hoverEvent, clickEvent != null ? clickEvent : parent.clickEvent);
    }

    /**
     * Any style equal to EMPTY counts here; Minecraft checks identity with EMPTY.
     */
    public boolean isEmpty() { return this.equals(EMPTY); }

    @Override public boolean equals(Object o) {
        // Events compare by identity here; Minecraft compares them with equals.
        return o instanceof Style s && java.util.Objects.equals(s.color, color) && java.util.Objects.equals(s.bold, bold)
                && java.util.Objects.equals(s.italic, italic) && java.util.Objects.equals(s.underlined, underlined)
                && s.hoverEvent == hoverEvent && s.clickEvent == clickEvent;
    }

    @Override public int hashCode() { return java.util.Objects.hash(color, bold, italic, underlined); }
}
