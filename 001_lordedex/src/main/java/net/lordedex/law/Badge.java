package net.lordedex.law;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * A mark beside a name, drawn as a text glyph in the badge's colour.
 */
public enum Badge {

    /** Bearing a live renegade sentence; also paints the name itself. */
    RENEGADE("☠", ChatFormatting.RED, "polis.ui.badge_renegade", "polis.ui.badge_renegade.tip", true, true),

    /** On the reapers' roll. */
    REAPER("⚔", ChatFormatting.DARK_AQUA, "polis.ui.badge_reaper", "polis.ui.badge_reaper.tip", false, false),

    /** Sits as a judge. */
    JUDGE("★", ChatFormatting.GOLD, "polis.ui.badge_judge", "polis.ui.badge_judge.tip", false, false);

    private final String mark;
    private final ChatFormatting colour;
    private final String key;
    private final String tipKey;
    /**
     * A warning badge also recolours the name in dress, not just its own mark.
     */
    private final boolean warning;
    private final boolean inWorld;

    Badge(String mark, ChatFormatting colour, String key, String tipKey, boolean warning, boolean inWorld) {
        this.mark = mark;
        this.colour = colour;
        this.key = key;
        this.tipKey = tipKey;
        this.warning = warning;
        this.inWorld = inWorld;
    }

    public String mark() { return mark; }

    public ChatFormatting colour() { return colour; }

    /** The localisation key for what this badge means. */
    public String key() { return key; }

    /**
     * Whether this mark is also shown on in-world name tags.
     */
    public boolean inWorld() { return inWorld; }

    /**
     * The badge's mark as a component, coloured.
     *
     * <p>When {@code hover} is true the mark carries a hover event showing the
     * badge's name in its own colour, followed by its explanation.</p>
     */
    public Component mark(boolean hover) {
        Style style = Style.EMPTY.withColor(colour);
        if (hover) {
            style = style.withHoverEvent(new HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                Component.empty()
                    .append(Component.translatable(key).withStyle(colour))
                    .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable(tipKey).withStyle(ChatFormatting.GRAY))
            ));
        }
        return Component.literal(mark).withStyle(style);
    }

    /**
     * {@code name} under {@code badges}: the marks stand before the name, and a
     * warning badge also paints the name itself in the renegade colour.
     *
     * @param hover whether the marks carry hover events
     */
    public static Component dress(Component name, Set<Badge> badges, boolean hover) {
        // A null name, null badges or no badges return the name unchanged, with no marks and no
        // separating space.
        if (name == null || badges == null || badges.isEmpty()) return name;
        MutableComponent line = Component.empty();
        boolean warn = false;
        // Marks come in the set's iteration order. For an EnumSet that is declaration order:
        // RENEGADE, REAPER, JUDGE.
        for (Badge badge : badges) {
            line.append(badge.mark(hover));
            warn |= badge.warning;
        }
        line.append(Component.literal(" "));
        // The name is copied before restyling, so the caller's component keeps its own style.
        line.append(warn ? name.copy().withStyle(RENEGADE.colour) : name);
        return line;
    }

    /**
     * The same rule for in-world name tags: only the badges marked for the world,
     * without hover events.
     */
    public static Component dressInWorld(Component name, Set<Badge> badges) {
        // Badges must not be null here. If no badge qualifies, dress returns the name untouched.
        EnumSet<Badge> shown = EnumSet.noneOf(Badge.class);
        // Of the declared badges, only RENEGADE has inWorld set.
        for (Badge badge : badges) if (badge.inWorld) shown.add(badge);
        return dress(name, shown, false);
    }
}
