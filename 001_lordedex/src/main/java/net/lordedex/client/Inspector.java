package net.lordedex.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.lordedex.client.screen.Gfx;
import net.lordedex.client.screen.LogText;
import net.lordedex.client.screen.Palette;
import net.lordedex.client.screen.PolisScreen;
import net.lordedex.client.screen.Rect;
import net.lordedex.client.screen.Skin;
import net.lordedex.client.screen.Things;
import net.lordedex.client.screen.Ui;
import net.lordedex.law.OffenceKind;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.watch.LogRows;

/**
 * Hold the key and aim at a block: once the cursor has settled, the block's
 * recent history is asked of the server and shown on a plate beside the
 * crosshair. An attack click while holding opens the full log for that block.
 */
public final class Inspector {
  private Inspector() {}

  /** How long the cursor rests on a block before its history is asked for. */
  private static final long SETTLE_MILLIS = 250;

  /** The block aimed at and since when, and the question asked for already. */
  private static BlockPos aimed;
  private static long aimedSince;

  /**
   * Cleared only when the key is let go, so aiming back at an already asked block while still
   * holding asks nothing new.
   */
  private static String asked = "";

  /** The question sent to the server: dimension and block position. */
  private static String where(BlockPos pos) {
    // Used both as the request and to check that a held answer belongs to the aimed block.
    return ClientState.dimension() + ";" + pos.getX() + ";" + pos.getY() + ";" + pos.getZ();
  }

  private static boolean active(Minecraft client, KeyMapping key) {
    // Inactive while any screen is open or no world is loaded, so nothing is asked for or drawn
    // then.
    return key.isDown() && client.screen == null && client.player != null
        && client.level != null;
  }

  private static BlockPos aim(Minecraft client) {
    return client.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
        ? hit.getBlockPos() : null;
  }

  /**
   * Opens the log at the block a held inspect is aimed at when attack is
   * clicked, before the click can reach the block.
   *
   * Swallows the queued clicks, so the same press does not also reach a block
   * a tick later.
   */
  static void beforeTick(KeyMapping key) {
    Minecraft client = Minecraft.getInstance();
    if (!active(client, key)) return;
    BlockPos pos = aim(client);
    // The click is taken only when a block is aimed at. Otherwise it is left alone for normal
    // play.
    if (pos == null || !client.options.keyAttack.consumeClick()) return;

    // Let go of the rest of it too, or the next tick breaks the thing the
    // chord was reading.
    while (client.options.keyAttack.consumeClick()) {
    }
    PolisScreen.showLogAt(ClientState.dimension(), pos.getX(), pos.getY(), pos.getZ());
    PolisClient.open(client);
  }

  static void tick(KeyMapping key) {
    Minecraft client = Minecraft.getInstance();
    if (!active(client, key)) {
      aimed = null;
      asked = "";
      return;
    }

    BlockPos pos = aim(client);
    // Wall-clock milliseconds, used only to time the settle.
    long now = System.currentTimeMillis();
    if (pos == null) {
      // The settle restarts on the next block, but asked is kept.
      aimed = null;
      return;
    }
    if (!pos.equals(aimed)) {
      // Kept as an immutable copy, because the hit result's position could be a mutable one.
      aimed = pos.immutable();
      aimedSince = now;
      // The first tick on a new block only starts the settle timer.
      return;
    }
    String question = where(pos);
    // One request per block per hold, and only after 250 ms on the same block.
    if (now - aimedSince >= SETTLE_MILLIS && !question.equals(asked)) {
      asked = question;
      Net.toServer(new PolisPayloads.SimpleAction("block_history", question));
    }
  }

  static void draw(Gfx g, Font font, int sw, int sh, KeyMapping key) {
    Minecraft client = Minecraft.getInstance();
    if (!active(client, key) || aimed == null) return;

    List<Line> lines = lines(client, font);
    // Example: sw 480 gives min(170, 228), so 170. The floor of 60 wins when half the screen minus
    // 12 is narrower.
    int width = Math.max(60, Math.min(WIDEST, sw / 2 - 12));
    int height = PAD + lines.size() * LINE + PAD - 1;
    int x = sw / 2 + 12;
    int y = sh / 2 - height / 2;
    // Kept above the HUD floor, and clear of the screen's top.
    y = Math.min(y, Ribbon.hudFloor(sh) - height);
    // Applied after the floor clamp, so the top margin wins when the plate is taller than the
    // space.
    y = Math.max(2, y);
    Skin.plate(g, new Rect(x, y, width, height),
        Ui.withAlpha(0xFF1F1F1D, 232), Ui.withAlpha(0xFF0C0C0B, 232), 0xFF5E5C54);

    int textY = y + PAD;
    for (Line line : lines) {
      Ui.fitted(g, font, line.left(), x + PAD, textY,
          width - PAD * 2 - (line.right().isEmpty() ? 0 : font.width(line.right()) + PAD),
          line.colour());
      if (!line.right().isEmpty()) {
        g.text(font, line.right(), x + width - PAD - font.width(line.right()), textY,
            0xFF8F8A7F);
      }
      textY += LINE;
    }
  }

  /** One printed line, left edge and optional word held back to the plate's right. */
  private record Line(String left, String right, int colour) {}

  private static final int ROWS = 3;
  private static final int LINE = 10;
  private static final int PAD = 6;
  private static final int WIDEST = 170;

  private static List<Line> lines(Minecraft client, Font font) {
    List<Line> lines = new ArrayList<>();
    String named = client.level.getBlockState(aimed).getBlock().getName().getString();
    lines.add(new Line(named + " · " + aimed.getX() + ", " + aimed.getY() + ", " + aimed.getZ(),
        "", 0xFFF2EFE6));

    PolisPayloads.BlockHistory answer = ClientState.blockHistory();
    if (answer == null || !answer.where().equals(where(aimed))) {
      // No answer yet, or the answer held is for another block.
      lines.add(new Line(I18n.get("polis.ui.deeds_waiting"), "", 0xFF8F8A7F));
      return lines;
    }
    if (!answer.mayRead()) {
      // The server says this reader may not see the block's history.
      lines.add(new Line(I18n.get("polis.ui.inspect_not_yours"), "", 0xFFA6A196));
      return lines;
    }
    // An empty history still goes on to the net line and the open hint.
    if (answer.rows().isEmpty()) {
      lines.add(new Line(I18n.get("polis.ui.inspect_none"), "", 0xFFA6A196));
    }

    int shown = 0;
    long now = ClientState.now();
    for (String row : answer.rows()) {
      LogRows.Touch touch = LogRows.touch(row);
      if (touch == null) continue;
      // Unreadable rows are skipped without counting, so up to three readable rows are shown.
      if (shown++ >= ROWS) break;
      String act = I18n.get("polis.ui.act_" + touch.kind().name().toLowerCase(Locale.ROOT));
      int colour = touch.kind().severity() == OffenceKind.Severity.NONE
          ? 0xFFA6A196 : Palette.of(touch.kind().severity());
      // Who did it, including on whose behalf.
      String who = LogText.doer(touch.actorKind(), touch.actorType(),
          touch.behalfName(), touch.actorName());
      lines.add(new Line(who + " · " + act,
          Ui.ago(now, touch.at() * 1000L), colour));
    }

    // The net item changes per actor, joined into one line.
    StringBuilder nets = new StringBuilder();
    for (String row : answer.net()) {
      LogRows.Net net = LogRows.net(row);
      if (net == null) continue;
      if (nets.length() > 0) nets.append(" · ");
      String who = LogText.doerOfKey(net.actorKey(), net.actorName());
      // Only positive counts get a "+"; negative counts carry their own minus, and zero has no
      // sign.
      nets.append(who).append(' ').append(net.count() > 0 ? "+" : "").append(net.count())
          .append(' ').append(itemName(net.item()));
    }
    if (nets.length() > 0) {
      lines.add(new Line(I18n.get("polis.ui.inspect_net", nets), "", 0xFFA6A196));
    }

    lines.add(new Line(I18n.get("polis.ui.inspect_open", PolisClient.inspectKeyName()),
        "", 0xFF8F8A7F));
    return lines;
  }

  private static String itemName(String id) {
    // Anything after '#' is cut off, so only the item's type is named.
    int tag = id.indexOf('#');
    String plain = tag < 0 ? id : id.substring(0, tag);
    return Things.nameOf(plain);
  }

}
