package net.lordedex.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.HumanoidArm;
import net.lordedex.PolisMod;
import net.lordedex.client.screen.Anim;
import net.lordedex.client.screen.Gfx;
import net.lordedex.client.screen.Rect;
import net.lordedex.client.screen.Skin;
import net.lordedex.client.screen.Ui;
import net.lordedex.law.Badge;

/**
 * Lays the HUD's facts out as icons on either side of the hotbar, the office
 * badges in the top-left corner, and, when asked for, label plates that spell
 * each fact out in words.
 */
public final class IconRow {
  private IconRow() {}

  /**
   * Each side packs into at most this many rows; entries that would need a third are dropped from
   * the end.
   */
  private static final int ROWS = 2;
  /**
   * Half the hotbar's width: the side bands start this far from the screen's centre.
   */
  private static final int HOTBAR_HALF = 91;
  private static final int HOTBAR_H = 22;
  /**
   * Room kept beside the hotbar on the side that holds the offhand slot.
   */
  private static final int OFFHAND = 29;
  /**
   * Room kept on the other side when the attack indicator is set to show beside the hotbar.
   */
  private static final int INDICATOR = 24;
  /**
   * A one-pixel margin on the right when nothing else is reserved there.
   */
  private static final int SELECTION = 1;
  /**
   * One extra pixel of slot width, so a figure can reach past the icon's right edge.
   */
  private static final int FIGURE_OVERHANG = 1;

  /** How far the figure hangs below the icon's lower edge. */
  private static final int FIGURE_DROP = 2;

  /** The side of one level pip, in pixels. */
  private static final int PIP = 2;

  /** How long a fact spends easing in. */
  private static final long ARRIVE_MILLIS = 180;

  /** How long the one-shot ring takes to wear down. */
  private static final long RING_MILLIS = 900;

  /** The alpha the ring starts at before it fades. */
  private static final int RING_ALPHA = 192;
  private static final float OFFICE_ALPHA = 0.7F;

  /** Below this alpha the figure is not drawn at all. */
  private static final int FIGURE_ALPHA_FLOOR = 8;
  private static final int OPAQUE = 255;
  private static final int LABEL_LINES = 2;
  private static final int LABEL_LEADING = 1;
  /**
   * Keys are "ICON|floor", so each drop is logged once per icon and HUD floor until forget()
   * clears the set.
   */
  private static final Set<String> LABELS_LOGGED = new HashSet<>();

  /** One line of the ground, shaped for drawing: what it is, what it says, how loud. */
  record Entry(HudIcon icon, Ribbon.Fact fact, String figure, int level,
               List<String> sentences, String news) {
    /** The sentences joined into one line. */
    String label() {
      return String.join(" · ", sentences);
    }

    /** Without the figure, for when the line needs the room its numbers were using. */
    Entry bare() {
      return new Entry(icon, fact, "", level, sentences, news);
    }

    /**
     * A second shape's word on the first one's mark: its sentences added, its
     * figure and level asserted over the top where it has one to assert.
     */
    Entry qualified(Ribbon.Note note) {
      Ribbon.Sign sign = note.sign();
      // Copied so the qualified entry does not share or change this entry's sentence list.
      List<String> said = new ArrayList<>(sentences);
      said.add(note.said());
      // An empty figure on the note keeps the shape's own figure, and the level only rises. For
      // example, levels 1 and 2 give 2.
      return new Entry(icon, fact,
          sign.figure().isEmpty() ? figure : sign.figure(),
          Math.max(level, sign.level()), said,
          news + "|" + note.print());
    }
  }

  /** A horizontal band beside the hotbar to fill. */
  private record Span(int from, int to) {
    int room() {
      // Clamped to zero so a screen too narrow for the band packs nothing rather than a negative
      // width.
      return Math.max(0, to - from);
    }
  }

  private static List<Entry> shown = List.of();

  /**
   * The office badges, drawn in the corner apart from the facts. Empty for
   * players holding none.
   */
  private static List<Office> offices = List.of();

  /** Last print each icon carried, to find the moment it changed and ease it in. */
  private static final Map<HudIcon, String> LAST_NEWS = new EnumMap<>(HudIcon.class);

  /** When each icon's current print was noticed, for the arrival ease. */
  private static final Map<HudIcon, Long> ARRIVED = new EnumMap<>(HudIcon.class);
  private static String lastLogged = "";
  private static String lastLabelled = "";

  /** An office badge and the key that names it. */
  private record Office(HudIcon icon, String key) {}

  /**
   * Lays a snapshot out the way it is drawn. A fact a shape qualifies is not
   * shown on its own: its word is folded into the shape's line, and its mark
   * drawn there.
   */
  static List<Entry> entries(Ribbon.Ground ground) {
    List<Ribbon.Note> here = new ArrayList<>(ground.here());
    // Sorted by fact so the layout and indexOf's first match do not depend on the ground's order.
    here.sort(Comparator.comparingInt(n -> n.fact().ordinal()));
    List<Entry> out = new ArrayList<>();
    for (Ribbon.Note note : here) {
      Ribbon.Sign sign = note.sign();
      // This pass takes only standalone shapes that have a sign and a mark; qualifiers wait for
      // the second pass.
      if (sign == null || sign.onto() != null || sign.icon() == null) continue;
      out.add(entry(note, ground.holder()));
    }
    // Qualifiers second: each folds into the row it qualifies or draws its
    // own mark where that row is not on the ground to read.
    for (Ribbon.Note note : here) {
      Ribbon.Sign sign = note.sign();
      if (sign == null || sign.onto() == null) continue;
      int at = indexOf(out, sign.onto());
      if (at >= 0) {
        out.set(at, out.get(at).qualified(note));
      } else if (sign.icon() != null) {
        // No holder here, so a qualifier drawn on its own never carries a territory prefix.
        out.add(entry(note, ""));
      }
    }
    // Sorted again, because qualifiers drawn on their own were appended after every shape.
    out.sort(Comparator.comparingInt(e -> e.fact().ordinal()));
    return out;
  }

  /** A shape's line: its words, prefixed by the holder's name for territory icons. */
  private static Entry entry(Ribbon.Note note, String holder) {
    Ribbon.Sign sign = note.sign();
    List<String> said = new ArrayList<>();
    said.add(sign.icon().territory() && !holder.isEmpty()
        ? holder + " · " + note.said() : note.said());
    // The arrival ease watches the print, so a territory fact whose holder
    // changes arrives again.
    String news = sign.icon().territory() ? note.print() + "@" + holder : note.print();
    return new Entry(sign.icon(), note.fact(), sign.figure(), sign.level(), said, news);
  }

  private static int indexOf(List<Entry> entries, Ribbon.Fact fact) {
    for (int i = 0; i < entries.size(); i++) {
      if (entries.get(i).fact() == fact) return i;
    }
    return -1;
  }

  /** Works out what the ground amounts to and keeps it for the next frame. */
  static void ground(Ribbon.Ground snapshot) {
    List<Entry> entries = entries(snapshot);
    // Find what moved and when, so a fact that reworded itself arrives instead of
    // snapping: the same event a fact entering or changing its level causes.
    long at = Anim.now();
    Map<HudIcon, String> news = new EnumMap<>(HudIcon.class);
    for (Entry e : entries) {
      news.put(e.icon(), e.news());
      // An icon missing from LAST_NEWS compares against null, so a fact that has just appeared
      // always arrives. Two entries sharing an icon share one slot in both maps.
      if (!e.news().equals(LAST_NEWS.get(e.icon()))) {
        ARRIVED.put(e.icon(), at);
      }
    }
    List<Office> held = officesOf(ClientState.selfId());
    for (Office office : held) {
      // Badges arrive only when newly held; their key never changes while held.
      if (!LAST_NEWS.containsKey(office.icon())) ARRIVED.put(office.icon(), at);
      news.put(office.icon(), office.key());
    }
    // Replaced rather than merged, so an icon that leaves and later comes back eases in again.
    LAST_NEWS.clear();
    LAST_NEWS.putAll(news);
    shown = entries;
    offices = held;
  }

  /** The office badges this player currently holds. */
  private static List<Office> officesOf(UUID self) {
    if (self == null) return List.of();
    List<Office> out = new ArrayList<>();
    EnumSet<Badge> badges = ClientState.badgesOf(self);
    if (badges.contains(Badge.RENEGADE)) {
      out.add(new Office(HudIcon.RENEGADE_BADGE, Badge.RENEGADE.key()));
    }
    if (badges.contains(Badge.REAPER)) {
      out.add(new Office(HudIcon.REAPER, Badge.REAPER.key()));
    }
    if (badges.contains(Badge.JUDGE)) {
      out.add(new Office(HudIcon.JUDGE, Badge.JUDGE.key()));
    }
    return out;
  }

  /**
   * Where the corner's badge line ends, so anything hanging under it knows where
   * to start.
   */
  public static int belowCorner() {
    // 6 is the corner margin; 25 is that margin plus a 16-pixel badge and a 3-pixel gap.
    return offices.isEmpty() ? 6 : 25;
  }

  /** Drops everything on leaving, so the next session does not open with stale ground. */
  static void forget() {
    shown = List.of();
    offices = List.of();
    LAST_NEWS.clear();
    ARRIVED.clear();
    lastLogged = "";
    lastLabelled = "";
    LABELS_LOGGED.clear();
  }

  public static void draw(Gfx g, Font font, int sw, int sh, boolean named) {
    LocalPlayer player = Minecraft.getInstance().player;
    if (player == null) return;
    Span you = span(sw, player, true);
    Span place = span(sw, player, false);
    List<Entry> yours = onSide(HudIcon.Side.YOU);
    List<Entry> ground = onSide(HudIcon.Side.PLACE);
    List<List<Entry>> left = rows(font, yours, you.room());
    List<List<Entry>> right = rows(font, ground, place.room());
    // The lowest row's top: three pixels below the hotbar's top edge.
    int bottom = sh - HOTBAR_H + 3;
    long now = Anim.now();
    drawSide(g, font, left, you, bottom, true, now);
    drawSide(g, font, right, place, bottom, false, now);
    drawCorner(g, font, named, now);
    inspect(sw, sh, yours, left, ground, right);
  }

  static List<Entry> onSide(HudIcon.Side side) {
    List<Entry> out = new ArrayList<>();
    for (Entry e : shown) {
      boolean match =
          switch (e.icon().side()) {
            case YOU -> side == HudIcon.Side.YOU;
            case PLACE -> side == HudIcon.Side.PLACE;
            case CORNER -> false;
          };
      if (match) out.add(e);
    }
    return out;
  }

  private static Span span(int sw, LocalPlayer player, boolean left) {
    int centre = sw / 2;
    boolean offhandLeft = player.getMainArm() == HumanoidArm.RIGHT;
    boolean indicator =
        Minecraft.getInstance().options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR;
    // Example: sw 480, right main arm, no indicator. The left band is 3..117 (room 114); the right
    // gets reserve 1 and runs 335..477.
    int reserve = (left == offhandLeft) ? OFFHAND : (indicator ? INDICATOR : 0);
    if (reserve == 0 && !left) reserve = SELECTION;
    return left
        ? new Span(3, centre - HOTBAR_HALF - reserve - 3)
        : new Span(centre + HOTBAR_HALF + reserve + 3, sw - 3);
  }

  static int widthOf(Font font, Entry e) {
    // At least the 16-pixel icon, or wider when the figure text is.
    return Math.max(16, font.width(e.figure())) + FIGURE_OVERHANG;
  }

  /**
   * Packs the entries into at most ROWS rows, dropping figures that do not fit
   * and then trailing entries.
   */
  private static List<List<Entry>> rows(Font font, List<Entry> entries, int room) {
    // Decide each figure before the row is packed, not after: a line too long
    // for its figure should hold a greater fact without it rather than drop
    // one for having it.
    List<Entry> kept = new ArrayList<>();
    for (Entry entry : entries) {
      kept.add(widthOf(font, entry) > room ? entry.bare() : entry);
    }
    List<List<Entry>> packed = pack(font, kept, room);
    // Trailing entries are the highest fact ordinals, so those are dropped first until the rows
    // fit.
    while (packed.size() > ROWS && !kept.isEmpty()) {
      kept.remove(kept.size() - 1);
      packed = pack(font, kept, room);
    }
    return packed;
  }

  private static List<List<Entry>> pack(Font font, List<Entry> entries, int room) {
    List<List<Entry>> rows = new ArrayList<>();
    List<Entry> row = new ArrayList<>();
    int used = 0;
    for (Entry e : entries) {
      int wide = widthOf(font, e);
      // Entries in a row are 3 pixels apart.
      int needs = row.isEmpty() ? wide : used + 3 + wide;
      if (needs > room && !row.isEmpty()) {
        rows.add(row);
        row = new ArrayList<>();
        needs = wide;
      }
      // An entry wider than the whole band, even alone on a row, is skipped.
      if (needs > room) continue;
      row.add(e);
      used = needs;
    }
    if (!row.isEmpty()) rows.add(row);
    return rows;
  }

  private static void drawSide(Gfx g, Font font, List<List<Entry>> rows, Span span, int bottom,
                               boolean leftward, long now) {
    for (int r = 0; r < rows.size(); r++) {
      // Rows stack upward, 19 pixels apart: a 16-pixel icon plus a 3-pixel gap.
      int y = bottom - r * 19;
      // The left side fills from its inner edge toward the screen edge, so the first entry sits
      // next to the hotbar.
      int x = leftward ? span.to() : span.from();
      for (Entry e : rows.get(r)) {
        int wide = widthOf(font, e);
        int left = leftward ? x - wide : x;
        drawEntry(g, font, e, left, y, wide, now);
        x = leftward ? left - 3 : left + wide + 3;
      }
    }
  }

  /**
   * Draws one fact, easing it in after its news changed, with the arrival ring
   * behind it, its level pips, and its figure once it is visible enough.
   */
  private static void drawEntry(Gfx g, Font font, Entry e, int left, int y, int wide,
                                long now) {
    // With no arrival recorded, age is RING_MILLIS. The ring is then skipped, and the age is five
    // times ARRIVE_MILLIS.
    long age = now - ARRIVED.getOrDefault(e.icon(), now - RING_MILLIS);
    float alpha = Anim.easeOut(age / (float) ARRIVE_MILLIS);
    // The icon sits at the slot's right edge, less the overhang; a wide figure extends the slot
    // leftward.
    int iconX = left + wide - 16 - FIGURE_OVERHANG;
    ring(g, iconX, y, e.fact().colour(), age);
    e.icon().draw(g, iconX, y, alpha);
    pips(g, iconX, y, e.level());
    int figureAlpha = Math.round(OPAQUE * alpha);
    // The figure is held back until its alpha passes the floor.
    if (!e.figure().isEmpty() && figureAlpha > FIGURE_ALPHA_FLOOR) {
      int figureColour = e.level() >= 2 ? 0xFFD4644F : 0xFFF2EFE6;
      g.text(font, e.figure(), left + wide - font.width(e.figure()),
          y + 16 - 9 + FIGURE_DROP, Ui.withAlpha(figureColour, figureAlpha), true);
    }
  }

  /** A one-shot ring that grows and fades around the slot after an arrival. */
  private static void ring(Gfx g, int x, int y, int colour, long age) {
    if (age < 0 || age >= RING_MILLIS) return;
    float eased = Anim.easeOut(age / (float) RING_MILLIS);
    // The ring grows from 1 to 3 pixels beyond the icon.
    int grow = Math.round(2.0F * eased) + 1;
    // The alpha falls linearly from 192 to 0 over RING_MILLIS.
    int alpha = Math.round(RING_ALPHA * (1 - age / (float) RING_MILLIS));
    g.outline(x - grow, y - grow, 16 + grow * 2, 16 + grow * 2,
        Ui.withAlpha(colour, alpha));
  }

  /**
   * The level written into the icon as a row of small outlined pips along its
   * top edge, one per step.
   */
  private static void pips(Gfx g, int x, int y, int level) {
    // Levels of two and up take the warning colour.
    int mark = level >= 2 ? 0xFFD4644F : 0xFFF2EFE6;
    int top = y + 1;
    for (int step = 0; step < level; step++) {
      // A 3-pixel pitch: a 2-pixel pip and a 1-pixel gap, each pip in a 1-pixel dark border. Level
      // 5 spans 15 pixels; nothing stops a higher level running past the icon.
      int left = x + 1 + step * (PIP + 1);
      g.fill(left - 1, top - 1, left + PIP + 1, top + PIP + 1, 0xFF050505);
      g.fill(left, top, left + PIP, top + PIP, mark);
    }
  }

  /** Draws the office badges, and each name when asked for. */
  private static void drawCorner(Gfx g, Font font, boolean named, long now) {
    int x = 6;
    for (Office office : offices) {
      long age = now - ARRIVED.getOrDefault(office.icon(), now - RING_MILLIS);
      office.icon().draw(g, x, 6, OFFICE_ALPHA * Anim.easeOut(age / (float) ARRIVE_MILLIS));
      // Badges are spaced like entries: a 16-pixel mark and a 3-pixel gap.
      x += 16 + 3;
      if (named) {
        String word = I18n.get(office.key());
        g.text(font, word, x, 10, 0xFFA6A196, true);
        x += font.width(word) + 6;
      }
    }
  }

  /**
   * Says whether labels are wanted and there is anything at all to label.
   */
  public static boolean labelled() {
    return PolisClient.labelsWanted() && (!shown.isEmpty() || !offices.isEmpty());
  }

  /**
   * Draws the facts as two columns of label plates, one either side of the
   * screen's centre, standing on the HUD floor. A plate that would reach into
   * the corner's line is dropped, and said so when inspecting.
   */
  public static void drawLabels(Gfx g, Font font, int sw, int sh) {
    int floor = Ribbon.hudFloor(sh);
    // Each column may reach to 6 pixels from the screen edge, with 3 pixels kept clear of the
    // centre.
    int most = sw / 2 - 6 - 3;
    List<Entry> yours = onSide(HudIcon.Side.YOU);
    List<Entry> ground = onSide(HudIcon.Side.PLACE);
    // On the next stratum, so the plates and their text sit above what is
    // already drawn.
    g.raw().pose().pushPose();
    g.nextStratum();
    labelColumn(g, font, yours, sw / 2 - 3, floor, most, true);
    labelColumn(g, font, ground, sw / 2 + 3, floor, most, false);
    g.raw().pose().popPose();
    inspectLabels(sw, sh, yours, ground);
  }

  private static void labelColumn(Gfx g, Font font, List<Entry> entries, int edge,
                                  int floor, int most, boolean leftward) {
    if (entries.isEmpty()) return;
    // Padding at both ends of the plate, then the icon and its gap; the words
    // get what is left.
    int textRoom = most - 6 - 16 - 3;
    int top = belowCorner();
    // Fewer plates when the screen cannot hold them all: a plate that does
    // not fit is left out, not drawn through.
    List<Entry> kept = new ArrayList<>();
    List<List<String>> lines = new ArrayList<>();
    // Starts at the plate's top padding; each kept row adds its height plus 3.
    int height = 3;
    int widest = 0;
    for (Entry e : entries) {
      List<String> said = Ui.wrap(font, e.label(), textRoom, LABEL_LINES);
      int row = labelRow(said.size());
      if (floor - height - row - 3 < top) {
        // Logged once per icon and floor, and only when inspecting.
        if (Settings.inspect() && LABELS_LOGGED.add(e.icon().name() + "|" + floor)) {
          PolisMod.LOGGER.info("[polis-inspect] label dropped, no room above {}: {}", top,
              e.icon().name());
        }
        // Break, not continue: once a plate does not fit, every later one is left out too, and
        // only the first is logged.
        break;
      }
      kept.add(e);
      lines.add(said);
      height += row + 3;
      for (String line : said) widest = Math.max(widest, font.width(line));
    }
    if (kept.isEmpty()) return;
    // Left padding, icon, icon gap, right padding, then the widest wrapped line.
    int columnWidth = 3 + 16 + 3 + 3 + widest;
    Rect plate = new Rect(
        leftward ? edge - columnWidth : edge, floor - height, columnWidth, height);
    g.gradient(plate.x(), plate.y(), plate.right(), plate.bottom(),
        Ui.withAlpha(0xFF1F1F1D, 208), Ui.withAlpha(0xFF0C0C0B, 208));
    Skin.frame(g, plate, 0xFF5E5C54);
    int y = plate.y() + 3;
    for (int i = 0; i < kept.size(); i++) {
      Entry e = kept.get(i);
      int x = plate.x() + 3;
      e.icon().draw(g, x, y, 1);
      int textX = x + 16 + 3;
      List<String> said = lines.get(i);
      for (int line = 0; line < said.size(); line++) {
        g.text(font, said.get(line), textX, y + line * (9 + LABEL_LEADING),
            line == 0 ? e.fact().colour() : 0xFFA6A196, false);
      }
      y += labelRow(said.size()) + 3;
    }
  }

  /** A row at least as tall as its mark, and taller for the second line it carries. */
  private static int labelRow(int lines) {
    // One line gives 16 (the icon's height); two lines give 9 + 1 + 9 = 19.
    return Math.max(16,
        lines * 9 + Math.max(0, lines - 1) * LABEL_LEADING);
  }

  private static void inspectLabels(int sw, int sh, List<Entry> yours, List<Entry> ground) {
    if (!Settings.inspect()) return;
    String line = sw + "x" + sh + " you " + yours.stream().map(e -> e.icon().name()).toList()
        + " | place " + ground.stream().map(e -> e.icon().name()).toList()
        + " | corner " + offices.stream().map(o -> o.icon().name()).toList();
    // Logged only when the line changes, not every frame.
    if (!line.equals(lastLabelled)) {
      lastLabelled = line;
      PolisMod.LOGGER.info("[polis-inspect] labels {}", line);
    }
  }

  private static void inspect(int sw, int sh, List<Entry> yours, List<List<Entry>> left,
                              List<Entry> ground, List<List<Entry>> right) {
    if (!Settings.inspect()) return;
    String line = sw + "x" + sh
        + " you " + names(left) + " dropped " + dropped(yours, left)
        + " | place " + names(right) + " dropped " + dropped(ground, right)
        + " | corner " + offices.stream().map(o -> o.icon().name()).toList();
    if (!line.equals(lastLogged)) {
      lastLogged = line;
      PolisMod.LOGGER.info("[polis-inspect] hud {}", line);
    }
  }

  private static List<String> names(List<List<Entry>> rows) {
    List<String> out = new ArrayList<>();
    for (int r = 0; r < rows.size(); r++) {
      for (Entry e : rows.get(r)) out.add("r" + r + ":" + e.icon().name()
          + ":" + e.figure() + ":" + e.level());
    }
    return out;
  }

  private static List<String> dropped(List<Entry> all, List<List<Entry>> rows) {
    List<String> out = new ArrayList<>();
    for (Entry e : all) {
      // Matched by icon, so an entry counts as placed if any entry with its icon was placed.
      boolean placed = rows.stream().anyMatch(r -> r.stream().anyMatch(k -> k.icon() == e.icon()));
      if (!placed) out.add(e.icon().name());
    }
    return out;
  }
}
