// Stand-in for Minecraft's EntitySelector: the players a typed name, UUID or @s/@p/@a stands for.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;

    private EntitySelector(String text) {
        this.text = text;
    }

    /** Reads a player name, a UUID, or one of @s (the source), @p (the nearest player), @a (every player). */
    public static EntitySelector parse(StringReader reader, boolean single) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            // Only these three types are read here, with no bracketed options; the game's
            // selectors also take @e, @r and [key=value] options.
            if (kind != 's' && kind != 'p' && kind != 'a' || reader.canRead() && reader.peek() != ' ') {
                reader.setCursor(start);
                throw reader.error("Unknown selector type '" + reader.getRemaining().split(" ", 2)[0]
                        + "' (the stand-in reads @s, @p and @a, without options)");
            }
            if (kind == 'a' && single) {
                reader.setCursor(start);
                throw reader.error("Only one player is allowed, but the provided selector allows more than one");
            }
            return new EntitySelector("@" + kind);
        }
        String name = reader.readUnquotedString();
        if (uuid(name) == null && (name.isEmpty() || name.length() > 16)) {
            reader.setCursor(start);
            throw reader.error("Invalid name or UUID");
        }
        return new EntitySelector(name);
    }

    /** Whether this names a player rather than a @ selector. */
    public boolean isName() { return !text.startsWith("@"); }

    /** The online players this stands for (those in the source's level, for @p). */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        // No permission check is made here, while the game refuses @ selectors to a source below
        // permission level 2.
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> found = new ArrayList<>();
        switch (text) {
            case "@s" -> { if (source.getPlayer() != null) found.add(source.getPlayer()); }
            case "@a" -> found.addAll(online);
            case "@p" -> online.stream().filter(p -> p.level() == source.getLevel())
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                    .ifPresent(found::add);
            default -> {
                UUID id = uuid(text);
                ServerPlayer player = id != null ? source.getServer().getPlayerList().getPlayer(id)
                        : source.getServer().getPlayerList().getPlayerByName(text);
                if (player != null) found.add(player);
            }
        }
        return found;
    }

    private static UUID uuid(String text) {
        try {
            return text.length() == 36 ? UUID.fromString(text) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
