package net.lordedex.client.screen;

import net.lordedex.law.OffenceKind;

/**
 * The Bureau palette — one source of truth for the mod's ARGB colours.
 */
public final class Palette {
    private Palette() {}

    // Surfaces — each paint is a vertical gradient with a deeper bottom edge, so
    // a panel reads as a lit surface rather than a flat slab.
    /** The dim laid over the world behind a screen. */
    public static final int SCRIM          = 0xC4050505;
    /** A flat surface, and its gradient stops. */
    public static final int SURFACE        = 0xFF121211;
    /**
     * The top stop is lighter than the bottom one, so the surface reads as lit from above; SURFACE
     * sits between the two.
     */
    public static final int SURFACE_TOP    = 0xFF141413;
    public static final int SURFACE_BOTTOM = 0xFF0F0F0E;
    /** The left rail. */
    public static final int SIDEBAR        = 0xFF0D0D0C;
    /**
     * Here the order is reversed: the top stop is darker than the bottom one, so the rail reads as
     * sunk rather than raised.
     */
    public static final int SIDEBAR_TOP    = 0xFF0B0B0A;
    public static final int SIDEBAR_BOTTOM = 0xFF0E0E0D;
    /** The strip that carries a panel's name. */
    public static final int HEADER         = 0xFF191917;
    public static final int HEADER_TOP     = 0xFF1C1C1A;
    public static final int HEADER_BOTTOM  = 0xFF161614;
    /** The card — a resting tile on the panel. */
    public static final int CARD           = 0xFF1D1D1B;
    public static final int CARD_TOP       = 0xFF1F1F1D;
    public static final int CARD_BOTTOM    = 0xFF191918;
    /** A card under the cursor. */
    public static final int CARD_HOVER        = 0xFF1F1F1D;
    /**
     * The top stop equals CARD_TOP; only the bottom stop rises, from 0x191918 to 0x1E1E1C.
     */
    public static final int CARD_HOVER_TOP    = 0xFF1F1F1D;
    public static final int CARD_HOVER_BOTTOM = 0xFF1E1E1C;
    /** A recessed field, such as a search box. */
    public static final int WELL           = 0xFF0A0A09;
    /**
     * Darker at the top, like the sidebar, which is what makes the field read as recessed.
     */
    public static final int WELL_TOP       = 0xFF080807;
    public static final int WELL_BOTTOM    = 0xFF0C0C0B;
    /** An inventory-style slot. */
    public static final int SLOT           = 0xFF070707;
    /** A slot under the cursor. */
    public static final int SLOT_HOVER     = 0xFF111110;
    /** The avatar of the dead. */
    public static final int DEAD           = 0xFF131312;

    // Lines — hairlines and strokes read quiet next to the gold accent.
    public static final int BORDER        = 0xFF3A3935;
    /** A stronger hairline, told apart from {@link #BORDER}. */
    public static final int BORDER_STRONG = 0xFF5E5C54;
    /** The outer stroke of the main frame. */
    public static final int FRAME         = 0xFF050505;
    /** The light and dark inner bevel of a button. */
    public static final int BEVEL_LIGHT = BORDER_STRONG;
    public static final int BEVEL_DARK  = 0xFF0B0B0B;
    /** Softer bevel marks. */
    public static final int BEVEL_LIGHT_SOFT = BORDER;
    public static final int BEVEL_DARK_SOFT  = 0xFF101010;
    /** Drop shadows, near and far. */
    public static final int SHADOW_NEAR = 0x70000000;
    /**
     * Alpha 0x38 is half of SHADOW_NEAR's 0x70, so the far shadow is half as dense.
     */
    public static final int SHADOW_FAR  = 0x38000000;

    // Ink — optimised for legibility on the dark surfaces above.
    public static final int TEXT       = 0xFFF2EFE6;
    public static final int TEXT_MUTED = 0xFFA6A196;
    public static final int TEXT_FAINT = 0xFF8F8A7F;
    /** Ink etched into {@link #SIDEBAR}: darker than {@link #TEXT_FAINT}. */
    public static final int TEXT_ETCHED = 0xFF56554F;

    // Accent — the gold of actions. This is the colour that says "press here".
    public static final int ACCENT      = 0xFFF6B45C;
    public static final int ACCENT_DIM  = 0xFFE0842A;
    /**
     * ACCENT_DIM's colour at alpha 0x33, about 20% opacity, for a soft wash rather than a solid
     * fill.
     */
    public static final int ACCENT_SOFT = 0x33E0842A;
    /** A lift laid over a surface under the cursor. */
    public static final int HOVER_TINT  = 0x28FFFFFF;

    /** A gold button, top to bottom. */
    public static final int ACCENT_FILL        = 0xFF4A3014;
    /**
     * Hover moves the gradient one step up: ACCENT_FILL_HOVER equals this top stop, and the hover
     * bottom equals ACCENT_FILL.
     */
    public static final int ACCENT_FILL_TOP    = 0xFF5A3A16;
    public static final int ACCENT_FILL_BOTTOM = 0xFF3E2810;
    /** Under the cursor: brighter at the top. */
    public static final int ACCENT_FILL_HOVER        = 0xFF5A3A16;
    public static final int ACCENT_FILL_HOVER_TOP    = 0xFF6A4519;
    public static final int ACCENT_FILL_HOVER_BOTTOM = 0xFF4A3014;
    /** Pressed. */
    public static final int ACCENT_FILL_DOWN_TOP    = 0xFF3E2810;
    public static final int ACCENT_FILL_DOWN_BOTTOM = 0xFF2E2010;
    /** A deeper accent. */
    public static final int ACCENT_DEEP = 0xFFA0491A;
    /** Ink drawn on a solid gold button. */
    public static final int ON_ACCENT = TEXT;

    // Badge tints.
    public static final int GREEN   = 0xFF5ED3AE;
    public static final int RED     = 0xFFD4644F;
    /** A red button's frame and its two gradient stops. */
    public static final int RED_FRAME      = 0xFF8A3A2C;
    public static final int RED_FILL_TOP   = 0xFF5A241B;
    public static final int RED_FILL_BOTTOM = 0xFF3A1712;
    public static final int AQUA    = 0xFF7CC7EF;
    public static final int VIOLET  = 0xFFCC79A7;
    public static final int NEUTRAL = 0xFF7B786F;
    /** The toll pill. */
    public static final int TOLL    = 0xFF8A7DFF;
    public static final int SEAT_FLAG = 0xFFFFFFFF;

    /** Quiet grid lines. */
    public static final int LINE_QUIET = 0xFF232320;
    /** A recessed track. */
    public static final int TRACK = 0xFF080808;

    /** The scrollbar thumb, resting and under the cursor. */
    public static final int THUMB       = 0xFF3A3935;
    /**
     * These repeat BORDER and BORDER_STRONG as literals, so retuning those lines does not move the
     * thumb.
     */
    public static final int THUMB_HOVER = 0xFF5E5C54;

    /** The badge colour for a consequence's severity. */
    public static int of(OffenceKind.Severity severity) {
        // There is no default branch, so a new Severity constant fails compilation until it gets a
        // colour here.
        return switch (severity) {
            case NONE -> TEXT_FAINT;
            case LOW -> ACCENT;
            case HIGH -> RED;
        };
    }
}
