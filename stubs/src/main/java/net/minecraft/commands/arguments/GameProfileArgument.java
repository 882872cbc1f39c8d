// Stand-in for Minecraft's GameProfileArgument: the profiles of players named or selected; the stand-in knows online players only.
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.List;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<EntitySelector> {
    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        EntitySelector selector = context.getArgument(name, EntitySelector.class);
        List<ServerPlayer> found = selector.findPlayers(context.getSource());
        // A named player who is offline is not found here, while Minecraft also looks names up in
        // the server's profile cache.
        if (found.isEmpty()) throw new CommandSyntaxException(selector.isName() ? "Unknown player" : "No player was found");
        return found.stream().map(ServerPlayer::getGameProfile).toList();
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        return EntitySelector.parse(reader, false);
    }
}
