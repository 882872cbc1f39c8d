package net.lordedex.net;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * Точка відправлення посилок. Доки відправники не встановлено через {@link #install},
 * посилки мовчки відкидаються.
 */
public final class Net {

    /** Версія протоколу, яку клієнт і сервер мають мати однакову. */
    public static final String PROTOCOL = "32";

    public static final String CHANNEL = "1";

    private static Consumer<Parcel> upstream = parcel -> {
    };
    private static BiConsumer<ServerPlayer, Parcel> downstream = (player, parcel) -> {
    };

    private Net() {
    }

    /**
     * Replaces both senders together. A side that never calls this keeps the no-op defaults, and
     * its sends are silently dropped.
     */
    public static void install(Consumer<Parcel> toServer, BiConsumer<ServerPlayer, Parcel> toPlayer) {
        upstream = toServer;
        downstream = toPlayer;
    }

    public static void toServer(Parcel parcel) {
        upstream.accept(parcel);
    }

    public static void toPlayer(ServerPlayer player, Parcel parcel) {
        downstream.accept(player, parcel);
    }
}
