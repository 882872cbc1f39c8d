package net.lordedex.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.group.Group;
import net.lordedex.post.Entry;
import net.lordedex.post.Inbox;
import net.lordedex.post.Pace;
import net.lordedex.reputation.TrustProfile;

/**
 * The one way a Polis message reaches a player.
 *
 * <p>Lines go to the chat behind the mod's tag, as a translatable line in the
 * given colour. Callers hand over the audience, the colour, the link, the key
 * and the arguments, and never build the message themselves.</p>
 *
 * <p>Lines can also be written into each recipient's inbox, where a repeat
 * may fold into an earlier entry, and passed on to the Gazette. While an
 * actor is set, the number of notes one actor sends to one player, and the
 * number of cries one actor raises, are limited per hour.</p>
 *
 * <p>A group stands for its members: {@link #tell(UUID, ChatFormatting,
 * String, String, Object...)} and the rest address a group once and reach
 * every member, with the inbox kept per member.</p>
 */
public final class Herald {

  private Herald() {
  }

  /** null until installed, cleared again by {@link #forget}. */
  private static MinecraftServer server;
  private static PolisState state;

  /**
   * how many notes one actor may file for one player per hour before
   * further notes fold into the last one.
   */
  public static final int NOTES_PER_HOUR = 8;

  /**
   * how many cries one actor may raise to everyone per hour; past that a cry
   * is only filed for the parties it is about.
   */
  public static final int CRIES_PER_HOUR = 12;

  private static final long HOUR_MILLIS = 60L * 60L * 1_000L;

  /** distinct keys one pace will count. **/
  private static final int PACE_CAP = 4_096;

  public static void install(MinecraftServer started, PolisState watched) {
    server = started;
    state = watched;
  }

  public static void forget() {
    server = null;
    state = null;
    lastSaid.clear();
    notesFrom.clear();
    criesFrom.clear();
    actor = null;
  }

  /**
   * hourly limits: notes per actor and recipient, and cries per actor.
   */
  private static final Pace<Entry> notesFrom = new Pace<>(
      NOTES_PER_HOUR, HOUR_MILLIS, PACE_CAP);
  private static final Pace<Entry> criesFrom = new Pace<>(
      CRIES_PER_HOUR, HOUR_MILLIS, PACE_CAP);

  /**
   * the player whose action is in progress; null outside {@link #acting}.
   */
  private static UUID actor;

  /**
   * How long the same subject from the same actor counts as said.
   */
  private static final long SILENCE_MILLIS = HOUR_MILLIS;
  private static final int SILENCE_MAX = 64;

  /**
   * run one action on behalf of this actor; everything said inside it is
   * written by them. the previous actor is restored afterwards, so calls nest.
   */
  public static void acting(UUID who, Runnable door) {
    UUID before = actor;
    actor = who;
    try {
      door.run();
    } finally {
      actor = before;
    }
  }

  /** who is acting right now, or null. **/
  public static UUID actor() {
    return actor;
  }

  /** a line is grave when it has a warning colour and the Gazette does not count its key as unremarkable. **/
  public static boolean grave(ChatFormatting colour, String key) {
    if (colour == null || Gazette.unremarkable(key)) {
      return false;
    }
    return switch (colour) {
      case RED, DARK_RED, GOLD, YELLOW -> true;
      default -> false;
    };
  }

  /** one line to one party: every member gets it in chat and in the inbox. **/
  public static void tell(UUID party, ChatFormatting colour, String link, String key, Object... args) {
    List<UUID> audience = membersOf(party, false);
    say(audience, audience, colour, link, key, args);
  }

  /** a line for the members of a group who can bind it. **/
  public static void tellOfficers(UUID holder, ChatFormatting colour, String link, String key, Object... args) {
    List<UUID> audience = membersOf(holder, true);
    say(audience, audience, colour, link, key, args);
  }

  /**
   * A line for everyone online.
   *
   * <p>It is chatted to every player, filed for the members of the parties it
   * is {@code about}, and published in the Gazette. Once the actor has used up
   * the hour's cries, it is only filed.</p>
   */
  public static void cry(List<UUID> about, ChatFormatting colour,
      String link, String key, Object... args) {
    // an actor past the hourly limit only files for the parties concerned
    if (actor != null && !criesFrom.admit(actor.toString(),
        System.currentTimeMillis())) {
      say(List.of(), expand(about), colour, link, key, args);
      return;
    }
    say(everyone(), expand(about), colour, link, key, args);
    Gazette.publish(colour, link, key, forPrint(args), faceOf(about));
  }

  /**
   * a line for one group's members in chat only, nothing filed.
   */
  public static void chat(UUID party, ChatFormatting colour, String key, Object... args) {
    say(membersOf(party, false), List.of(), colour, "", key, args);
  }

  /**
   * a line for everyone online in chat only, nothing filed and nothing
   * published.
   */
  public static void chatAll(ChatFormatting colour, String key, Object... args) {
    say(everyone(), List.of(), colour, "", key, args);
  }

  /** a chat-only line for the members of a group who can bind it. **/
  public static void chatOfficers(UUID holder, ChatFormatting colour, String key, Object... args) {
    say(membersOf(holder, true), List.of(), colour, "", key, args);
  }

  /**
   * A reminder to one party: every member gets it in chat and from the
   * Gazette, nothing is filed in the inbox.
   *
   * <p>Returns true when some member is online.</p>
   */
  public static boolean remind(UUID party, ChatFormatting colour, String link, String key, Object... args) {
    return remindTo(membersOf(party, false), colour, link, key, args);
  }

  /** {@link #remind} for the members of a group who can bind it. **/
  public static boolean remindOfficers(UUID holder, ChatFormatting colour, String link, String key, Object... args) {
    return remindTo(membersOf(holder, true), colour, link, key, args);
  }

  private static boolean remindTo(List<UUID> audience, ChatFormatting colour,
      String link, String key, Object... args) {
    boolean read = false;
    if (server != null) {
      for (UUID who : audience) {
        if (who != null && server.getPlayerList().getPlayer(who) != null) {
          read = true;
        }
      }
    }
    String to = link == null ? "" : link;
    say(audience, List.of(), colour, to, key, args);
    // nothing was filed, so each member gets the Gazette note here.
    List<String> printed = forPrint(args);
    for (UUID who : new LinkedHashSet<>(audience)) {
      if (who != null) {
        Gazette.tell(who, colour, to, key, printed, actor);
      }
    }
    return read;
  }

  /** the one sender: chat to the first list, inbox and Gazette for the second. **/
  private static void say(List<UUID> chatTo, List<UUID> fileFor, ChatFormatting colour,
      String link, String key, Object... args) {
    Component line = Component.translatable(key, args).withStyle(colour);
    Component stamped = Component.translatable("polis.chat.tag")
        .withStyle(ChatFormatting.DARK_GRAY).append(line);

    long now = System.currentTimeMillis();
    String to = link == null ? "" : link;
    boolean grave = grave(colour, key);
    List<String> written = stringify(args);
    List<String> printed = forPrint(args);

    Set<UUID> folded = new LinkedHashSet<>();
    if (state != null && actor != null) {
      for (UUID who : new LinkedHashSet<>(fileFor)) {
        if (who == null || who.equals(actor)) {
          continue;
        }
        if (!notesFrom.admit(actor + "|" + who, now)) {
          folded.add(who);
        }
      }
    }

    if (server != null) {
      for (UUID who : chatTo) {
        if (folded.contains(who)) {
          continue; // the actor is past its note limit for this player
        }
        ServerPlayer online = server.getPlayerList().getPlayer(who);
        if (online != null) {
          online.sendSystemMessage(stamped);
        }
      }
    }

    if (state == null) {
      return;
    }
    for (UUID who : new LinkedHashSet<>(fileFor)) {
      if (who == null) {
        continue;
      }
      Inbox inbox = state.inbox(who);
      String pair = actor == null ? null : actor + "|" + who;
      if (folded.contains(who)) {
        Entry last = notesFrom.last(pair);
        if (last != null && inbox.holds(last)) {
          last.foldQuietly(); // fold into the actor's last note still in the inbox
          continue;
        }
      }
      Entry same = inbox.recent(key, to, written, grave, now);
      Entry filed;
      if (same != null) {
        same.fold(now, written);
        inbox.raise(same);
        filed = same;
      } else {
        filed = new Entry(now, key, written, to).grave(grave);
        inbox.file(filed);
      }
      if (pair != null) {
        notesFrom.left(pair, filed);
      }
      if (folded.contains(who)) {
        continue; // filed, but not passed to the Gazette
      }
      Gazette.tell(who, colour, to, key, printed, actor);
    }
  }

  /** last time each actor raised each subject. **/
  private static final Map<UUID, Map<String, Long>> lastSaid =
      new LinkedHashMap<>();

  /**
   * Whether this actor already raised this subject inside the silence window.
   *
   * <p>Returns true when it did; otherwise records it now and returns
   * false.</p>
   */
  public static boolean saidRecently(UUID actor, String subject) {
    long now = System.currentTimeMillis();

    // drop expired subjects, and actors with none left.
    lastSaid.values().forEach(saidBy -> saidBy.values()
        .removeIf(when -> now - when >= SILENCE_MILLIS));
    lastSaid.values().removeIf(Map::isEmpty);

    var said = lastSaid.computeIfAbsent(actor, who -> new LinkedHashMap<>());
    if (said.containsKey(subject)) {
      return true; // still inside the window
    }
    // keep at most SILENCE_MAX subjects per actor, dropping the oldest.
    while (said.size() >= SILENCE_MAX) {
      said.remove(said.keySet().iterator().next());
    }
    said.put(subject, now);
    return false;
  }

  /** args as stored text: semicolons become commas, cut to 128 characters. **/
  private static List<String> stringify(Object... args) {
    List<String> written = new ArrayList<>();
    for (Object arg : args) {
      Object value = arg instanceof Component reason ? reason.getString() : arg;
      String text = String.valueOf(value).replace(';', ',');
      written.add(text.length() <= 128 ? text : text.substring(0, 128));
    }
    return written;
  }

  /**
   * the Gazette's arguments.
   *
   * <p>A translatable argument without siblings goes out as its key and its
   * arguments behind marker characters, not as its translated string, so the
   * Gazette can print it in the reader's language. Depth is bounded so no
   * argument can unfold forever; anything else goes out as text cut to 128
   * characters.</p>
   */
  private static List<String> forPrint(Object... args) {
    List<String> printed = new ArrayList<>();
    for (Object arg : args) {
      printed.add(printable(arg, 0));
    }
    return printed;
  }

  private static String printable(Object arg, int depth) {
    if (arg instanceof Component said
        && depth < 3 && said.getSiblings().isEmpty()
        && said.getContents() instanceof TranslatableContents line) {
      StringBuilder nested = new StringBuilder().append('\u0001').append(line.getKey());
      for (Object inner : line.getArgs()) {
        nested.append('\u0002').append(printable(inner, depth + 1));
      }
      return nested.toString();
    }
    Object value = arg instanceof Component words ? words.getString() : arg;
    String text = String.valueOf(value);
    return text.length() <= 128 ? text : Naming.cut(text, 128);
  }

  /** the same audience {@link #tell} reaches. **/
  public static List<UUID> audienceFor(UUID holder) {
    return membersOf(holder, false);
  }

  /**
   * the profile name of the single player a line is about; null for a group,
   * for several parties, and for unknown or blank names.
   */
  private static String faceOf(List<UUID> about) {
    if (state == null || about == null || about.size() != 1) {
      return null;
    }
    UUID party = about.get(0);
    if (state.groups.get(party) != null) {
      return null;
    }
    TrustProfile profile = state.profiles.get(party);
    String name = profile == null ? null : profile.name();
    return name == null || name.isBlank() ? null : name;
  }

  private static List<UUID> membersOf(UUID holder, boolean officersOnly) {
    if (holder == null) {
      return List.of();
    }
    Group city = state == null ? null : state.groups.get(holder);
    if (city == null) {
      return List.of(holder);
    }
    List<UUID> audience = new ArrayList<>();
    for (UUID member : city.roles().keySet()) {
      if (officersOnly && !city.canBind(member)) {
        continue;
      }
      audience.add(member);
    }
    return audience;
  }

  /** every member of every group in the list, in the given order, without repeats. **/
  private static List<UUID> expand(List<UUID> parties) {
    Set<UUID> people = new LinkedHashSet<>();
    for (UUID party : parties) {
      people.addAll(membersOf(party, false));
    }
    return new ArrayList<>(people);
  }

  private static List<UUID> everyone() {
    if (server == null) {
      return List.of();
    }
    List<UUID> here = new ArrayList<>();
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      here.add(player.getUUID());
    }
    return here;
  }

  /** a mutable list of the two parties. **/
  public static List<UUID> both(UUID first, UUID second) {
    return new ArrayList<>(Arrays.asList(first, second));
  }
}
