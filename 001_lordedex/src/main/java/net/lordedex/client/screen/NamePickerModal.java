package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.reputation.TrustProfile;

/**
 * A modal for choosing a name from a list.
 *
 * <p>A filter box sits above the list when the list is long or typed names
 * are allowed. A row is picked by clicking it; with {@link #allowTyped()}
 * the filter text itself is offered as a row when no entry carries that
 * name.
 *
 * <p>The entries are a snapshot handed in by the caller; the static
 * builders below produce the usual sources.
 */
public final class NamePickerModal extends Modal {

    /**
     * Rows are 18 px high and eight show at once; a list longer than eight also gets the filter
     * box.
     */
    private static final int ROW_H = 18;
    private static final int ROWS = 8;

    /**
     * One thing the picker can hand back: the name it is listed under, a
     * note shown beside it, whether the player is online, and whether it
     * stands for a group rather than a person.
     */
    public record Entry(String name, String note, boolean online, boolean group) {

        /** A plain person: no flag of either kind. */
        public static Entry of(String name, String note) {
            return new Entry(name, note, false, false);
        }
    }

    private final String titleKey;
    private final List<Entry> entries;
    private final Consumer<Entry> onPick;

    private final ScrollList<Entry> rows = new ScrollList<>(ROW_H);
    private final Draft query = new Draft();
    private boolean typedAllowed;
    private Rect listArea;
    private List<Entry> shown = List.of();

    public NamePickerModal(String titleKey, List<Entry> entries, Consumer<String> onPick) {
        // Only the name reaches the caller; the entry's note and group flag are dropped.
        this(entry -> onPick.accept(entry.name()), titleKey, entries);
    }

    /** The picker over {@link Entry entries}: what gets handed back is the
     *  entry itself, with its group flag and its note. */
    public static NamePickerModal ofEntries(String titleKey, List<Entry> entries,
                                            Consumer<Entry> onPick) {
        return new NamePickerModal(onPick, titleKey, entries);
    }

    /**
     * The consumer comes first here because a second (String, List, Consumer) constructor would
     * erase to the same signature as the public one.
     */
    private NamePickerModal(Consumer<Entry> onPick, String titleKey, List<Entry> entries) {
        this.titleKey = titleKey;
        this.entries = entries;
        this.onPick = onPick;
    }

    @Override
    public String titleKey() {
        return titleKey;
    }

    /** Offer the filter text itself as a pick when no entry carries that
     *  name; also always shows the filter box. */
    public NamePickerModal allowTyped() {
        this.typedAllowed = true;
        return this;
    }

    @Override
    protected int preferredWidth() {
        return 280;
    }

    @Override
    protected boolean scrollsItself() {
        return true;
    }

    /** The filter box, the spacer and {@code ROWS} rows. */
    @Override
    protected int contentHeight() {
        // 16 for the filter row plus 6 of gap, then ROWS × ROW_H = 8 × 18 = 144, so 166 in all.
        // The height stays the same when no filter box is composed.
        return 166;
    }

    @Override
    protected String[] footerKeys() {
        return new String[] {"polis.ui.cancel"};
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        Ui.Column col = new Ui.Column(body());

        // Exactly eight entries fit without scrolling, so the box appears only past that or when
        // typing is allowed.
        if (entries.size() > ROWS || typedAllowed) {
            PolisField.Box filter = PolisField.bare(font, col.row(16, 6),
                typedAllowed
                    ? Component.translatable("polis.ui.hint_name_or_type")
                    : Component.translatable("polis.ui.hint_name_search"));
            filter.setMaxLength(40);
            // Every edit of the filter changes which rows exist, so the list is reset with it.
            query.bind(filter, value -> rows.reset());
            add.accept(filter);
        }
        // Without a filter box the list takes the whole body.
        this.listArea = col.rest();

        PolisButton cancel = new PolisButton(footerCells(font)[0],
            Component.translatable("polis.ui.cancel"),
            PolisButton.Style.GHOST, () -> host.pop());
        add.accept(cancel);
    }

    /**
     * The entries matching the filter, online ones first and then by name,
     * with the typed name at the top when typing is allowed and no entry
     * carries it.
     */
    private List<Entry> visible() {
        // Locale.ROOT keeps the case folding the same whatever the default locale is.
        String q = query.value().trim().toLowerCase(Locale.ROOT);
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) {
            if (q.isEmpty() || e.name().toLowerCase(Locale.ROOT).contains(q)) {
                out.add(e);
            }
        }
        // Online entries first, then names without regard to case; the filter above is a substring
        // match.
        out.sort((a, b) -> a.online() != b.online()
            ? (a.online() ? -1 : 1)
            : a.name().compareToIgnoreCase(b.name()));
        // The typed row keeps the player's own case and goes in at index 0 after sorting, so it
        // stays on top.
        String typed = query.value().trim();
        if (typedAllowed && !typed.isEmpty() && !carried(typed)) {
            out.add(0, new Entry(typed, I18n.get("polis.ui.pick_as_typed"), false, false));
        }
        return out;
    }

    /**
     * Checks every entry, not only the filtered ones, and wants a whole-name match ignoring case:
     * typing "ali" when "Alice" exists still offers "ali", while "alice" is not offered.
     */
    private boolean carried(String name) {
        for (Entry e : entries) {
            if (e.name().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void drawBody(Gfx g, Font font, int mouseX, int mouseY) {
        // Recomputed and rebound every frame, so a click picks from the rows drawn last.
        List<Entry> shown = this.shown = visible();
        rows.bind(listArea.inset(1), shown);
        Skin.well(g, listArea);
        if (shown.isEmpty()) {
            // An empty source and a filter that matched nothing get different messages.
            String say = entries.isEmpty() ? "polis.ui.nobody_to_name" : "polis.ui.nothing_found";
            Ui.text(g, font, listArea.inset(6, 6).withHeight(9),
                I18n.get(say), -7370113);
            return;
        }

        // Rows are clipped to the inside of the well.
        g.enableScissor(listArea.x() + 1, listArea.y() + 1,
            listArea.right() - 1, listArea.bottom() - 1);
        for (int i = 0; i < shown.size(); i++) {
            Rect cell = rows.rowAt(i);
            if (!rows.showing(cell)) {
                continue;
            }
            Entry entry = shown.get(i);
            boolean hot = rows.indexAt(mouseX, mouseY) == i;
            if (hot) {
                g.gradient(cell.x() + 1, cell.y(), cell.right() - 1, cell.bottom(),
                    -14737635, -15132392);
                g.fill(cell.x() + 1, cell.y(), cell.x() + 3, cell.bottom(), -609188);
            }
            g.fill(cell.x() + 4, cell.bottom() - 1, cell.right() - 4, cell.bottom(),
                Ui.withAlpha(-12961483, 128));
            // Online marker: a small square, bright when the player is online.
            int pipX = cell.x() + 7;
            int pipY = cell.y() + cell.height() / 2 - 1;
            g.fill(pipX, pipY, pipX + 3, pipY + 3,
                entry.online() ? -10562642 : -11119281);

            // A null note counts as empty; an empty note leaves the whole width to the name.
            String line = entry.note() == null ? "" : entry.note();
            // The note gets at most half the room right of the name's start. With the cell at x 0
            // and right edge 270, the name starts at 15, the room is 270 − 6 − 15 = 249, so the
            // note gets up to 124 px and the name 270 − 6 − 124 − 6 − 15 = 119 px.
            int noteW = Math.min(font.width(line), Math.max(0, cell.right() - 6 - (pipX + 8)) / 2);
            int right = cell.right() - 6 - (noteW > 0 ? noteW : 0);
            int nameW = Math.max(0, right - (noteW > 0 ? 6 : 0) - (pipX + 8));
            Ui.fitted(g, font, entry.name(), pipX + 8, cell.y() + 5, nameW,
                entry.group() ? -8599569 : -856090);
            if (noteW > 0) {
                Ui.fitted(g, font, line, right, cell.y() + 5, noteW, -7370113);
            }
        }
        g.disableScissor();
        rows.drawBar(g, mouseX, mouseY);
    }

    @Override
    public boolean click(int mouseX, int mouseY) {
        Entry picked = rows.pick(mouseX, mouseY);
        if (picked != null) {
            answer(() -> onPick.accept(picked));
            return true;
        }
        // Clicks that miss every row fall through to the modal's own handling.
        return super.click(mouseX, mouseY);
    }

    @Override
    public void scroll(double vLines) {
        rows.scrollBy(vLines);
    }

    // -- sources --

    /** Everybody in the connection's player list, flagged online; the
     *  player's own name is left out unless asked for. */
    public static List<Entry> online(boolean includeSelf) {
        List<Entry> out = new ArrayList<>();
        ClientPacketListener nh = Minecraft.getInstance().getConnection();
        // With no connection there is nobody online: the list is empty.
        if (nh == null) {
            return out;
        }
        String selfName = ClientState.self().name();
        for (PlayerInfo pi : nh.getOnlinePlayers()) {
            String name = pi.getProfile().getName();
            // The player's own name is matched without case.
            if (!includeSelf && name.equalsIgnoreCase(selfName)) {
                continue;
            }
            out.add(new Entry(name, "", true, false));
        }
        return out;
    }

    /**
     * Online players first, then every other known profile name, noted as
     * offline. Names are compared without case.
     */
    public static List<Entry> everyone(boolean includeSelf) {
        List<Entry> out = online(includeSelf);
        // Lower-cased keys; since the online names go in first, a name already listed online is
        // not added again as offline.
        Set<String> have = new java.util.LinkedHashSet<>();
        for (Entry e : out) {
            have.add(e.name().toLowerCase(Locale.ROOT));
        }
        String selfName = ClientState.self().name();
        for (TrustProfile p : ClientState.profiles()) {
            String name = p.name();
            // Profiles with no name cannot be listed and are skipped.
            if (name == null || name.isEmpty()) {
                continue;
            }
            if (!includeSelf && name.equalsIgnoreCase(selfName)) {
                continue;
            }
            // add() is false for a name already present, so each name is listed once, under the
            // spelling seen first.
            if (have.add(name.toLowerCase(Locale.ROOT))) {
                out.add(new Entry(name, I18n.get("polis.ui.offline"), false, false));
            }
        }
        return out;
    }

    /** Everyone but the player, then the player's groups.
     *
     *  <p>A person whose name matches one of those groups is left out, so
     *  the name is listed once, as the group. */
    public static List<Entry> payees() {
        // Group names are compared lower-cased, so a person whose name differs from a group's only
        // in case is left out too.
        java.util.Set<String> own = new java.util.HashSet<>();
        for (net.lordedex.group.Group g : net.lordedex.client.ClientState.groups()) {
            own.add(g.name().toLowerCase(java.util.Locale.ROOT));
        }
        List<Entry> out = new ArrayList<>();
        for (Entry e : everyone(false)) {
            if (own.contains(e.name().toLowerCase(java.util.Locale.ROOT))) {
                continue;
            }
            out.add(e);
        }
        for (net.lordedex.group.Group g : net.lordedex.client.ClientState.groups()) {
            out.add(new Entry(g.name(), net.lordedex.client.screen.Plural.get(
                "polis.ui.group_members", g.size()), false, true));
        }
        return out;
    }

    /** Online players other than the player, then the player's own groups. */
    public static List<Entry> onlineAndGroups() {
        // Unlike payees(), a player whose name matches a group is kept, so the same name can
        // appear twice here.
        List<Entry> out = online(false);
        for (net.lordedex.group.Group g : net.lordedex.client.ClientState.groups()) {
            out.add(new Entry(g.name(), net.lordedex.client.screen.Plural.get(
                "polis.ui.group_members", g.size()), false, true));
        }
        return out;
    }

    /** The parties of a contract other than the player: the stored name,
     *  whether they have signed, and a group flag for group parties. */
    public static List<Entry> parties(net.lordedex.ledger.Contract c) {
        List<Entry> out = new ArrayList<>();
        UUID me = ClientState.selfId();
        for (Map.Entry<UUID, String> p : c.parties().entrySet()) {
            // The player is left out by id, not by name.
            if (p.getKey().equals(me)) {
                continue;
            }
            out.add(new Entry(p.getValue(),
                I18n.get(c.signatures().contains(p.getKey())
                    ? "polis.ui.party_signed" : "polis.ui.party_unsigned"),
                false, c.isGroupParty(p.getKey())));
        }
        return out;
    }

    /** Everyone in a group with a known name, noted with their role. The
     *  owner may be excluded by asking. */
    public static List<Entry> members(net.lordedex.group.Group g, boolean withOwner) {
        List<Entry> out = new ArrayList<>();
        for (Map.Entry<UUID, net.lordedex.group.GroupRole> m : g.roles().entrySet()) {
            // The owner is matched by id; a member with no stored name is skipped below.
            if (!withOwner && m.getKey().equals(g.owner())) {
                continue;
            }
            String name = g.memberNames().get(m.getKey());
            if (name == null) {
                continue;
            }
            out.add(new Entry(name,
                I18n.get("polis.role." + m.getValue().name().toLowerCase(Locale.ROOT)),
                false, false));
        }
        return out;
    }

    /** Plain names, trimmed, blanks skipped, all with the same note. */
    public static List<Entry> of(List<String> names, String note) {
        List<Entry> out = new ArrayList<>();
        for (String name : names) {
            // Whitespace-only names are skipped; the trim affects only what is kept.
            if (!name.isBlank()) {
                out.add(new Entry(name.trim(), note, false, false));
            }
        }
        return out;
    }
}
