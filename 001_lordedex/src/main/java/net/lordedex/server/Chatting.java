/*
 * Broadcasts a player's chat line to every player on the server. The line is prefixed with the
 * speaker's display name, dressed with their reputation badges, and a muted grey separator.
 */
package net.lordedex.server;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.law.Badge;

public final class Chatting {

    private static final Style QUIET = Style.EMPTY.withColor(TextColor.fromRgb(0x7B786F));

    private Chatting() {}

    public static boolean said(ServerPlayer speaker, String message, Set<Badge> repute) {
        String line = strip(message);
        // Returns false without broadcasting when the message is null or empty after stripping,
        // including one made only of spaces or '§' characters.
        if (line.isEmpty()) return false;
        MutableComponent out = Component.empty()
                .append(Badge.dress(speaker.getDisplayName(), repute, true))
                .append(Component.literal(": ").setStyle(QUIET))
                .append(Component.literal(line));
        // The false argument sends it as a chat message, not as an action-bar overlay.
        speaker.server.getPlayerList().broadcastSystemMessage(out, false);
        return true;
    }

    private static String strip(String message) {
        if (message == null) return "";
        // Swaps the '§' formatting-code character for a space so it cannot style the text, then
        // trims.
        return message.replace('§', ' ').trim();
    }
}
