/*
 * Runs a check on each connection during configuration. greet adds a Greeting task, which either
 * disconnects a client that lacks the Ask channel or sends it an Ask. The client's handler answers
 * with a Told that carries its mod version and protocol. The server's handler then disconnects on
 * a protocol mismatch or finishes the task so configuration can continue. The task and the finish
 * call share TYPE, which ties the reply to the task that is waiting for it.
 */
package net.lordedex.net;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.lordedex.Vanilla;

/**
 * Рукостискання під час конфігурації: сервер питає клієнта про версію збірки й протокол
 * і відключає тих, у кого збірки немає або протокол не збігається.
 */
public final class Door {

    private static final String PROTOCOL = "1";

    /**
     * The same value is returned by Greeting.type() and passed to finishCurrentTask, so if the two
     * differed the waiting task would never be completed.
     */
    private static final ConfigurationTask.Type TYPE = new ConfigurationTask.Type("polis:door");

    private Door() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL);

        // Runs on the client and reports the locally installed mod version and the client's own
        // Net.PROTOCOL, so the server compares against what the client actually has.
        registrar.configurationToClient(Ask.TYPE, Ask.CODEC, (ask, ctx) ->
                ctx.reply(new Told(running(), Net.PROTOCOL)));

        registrar.configurationToServer(Told.TYPE, Told.CODEC, (told, ctx) -> {
            // Only the protocol decides. If both sides report "32", the client is let through even
            // when the version strings differ.
            if (!Net.PROTOCOL.equals(told.protocol())) {
                ctx.disconnect(behind(told.version()));
                return;
            }
            // Without this call the connection stays in configuration, still waiting on the
            // Greeting task.
            ctx.finishCurrentTask(TYPE);
        });
    }

    public static void greet(RegisterConfigurationTasksEvent event) {
        event.register(new Greeting(event.getListener()));
    }

    /** Версія мода polis, або «?», якщо його не знайдено. */
    private static String running() {
        // Looks up the "polis" mod container; its version is used in the reply and in both
        // disconnect messages.
        return ModList.get().getModContainerById("polis")
                .map(mod -> mod.getModInfo().getVersion().toString()).orElse("?");
    }

    private static Component missing() {
        return Component.literal("Everdawn " + running() + "\n\n"
                + "На цьому сервері потрібна збірка Everdawn.\n"
                + "Встановіть її: modpack.example\n\n"
                + "This server needs the Everdawn pack.\n"
                + "Install it: modpack.example");
    }

    /**
     * Puts the client's reported version next to the server's own version, in two languages.
     */
    private static Component behind(String theirs) {
        return Component.literal("Everdawn " + running() + "\n\n"
                + "Ваша збірка: " + theirs + " - її треба оновити.\n"
                + "Modrinth App: натисніть «Update». Prism: перезапустіть.\n"
                + "Що змінилося: modpack.example/uk/changelog/" + running() + "\n\n"
                + "Your pack is " + theirs + " and has to be updated.\n"
                + "Modrinth App: press Update. Prism: restart it.\n"
                + "modpack.example/en/changelog/" + running());
    }

    /** Дзвінок сервера. */
    public record Ask() implements CustomPacketPayload {
        public static final Type<Ask> TYPE = new Type<>(Vanilla.id("door_ask"));
        /**
         * Ask has no fields, so the codec writes nothing and every decode yields a new empty Ask.
         */
        public static final StreamCodec<FriendlyByteBuf, Ask> CODEC = StreamCodec.unit(new Ask());

        @Override
        public Type<Ask> type() {
            return TYPE;
        }
    }

    /** Відповідь клієнта: версія збірки та протокол. */
    public record Told(String version, String protocol) implements CustomPacketPayload {
        public static final Type<Told> TYPE = new Type<>(Vanilla.id("door_told"));
        /**
         * The fields go on the wire as version, then protocol, each as a UTF-8 string, and the
         * constructor receives them in that same order.
         */
        public static final StreamCodec<FriendlyByteBuf, Told> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Told::version,
                ByteBufCodecs.STRING_UTF8, Told::protocol,
                Told::new);

        @Override
        public Type<Told> type() {
            return TYPE;
        }
    }

    /** Завдання конфігурації — триває, доки клієнт не відповість. */
    private record Greeting(ServerConfigurationPacketListener listener) implements ICustomConfigurationTask {

        @Override
        public void run(Consumer<CustomPacketPayload> send) {
            // A client without this mod has not registered the Ask channel, so it is dropped
            // before any payload is sent to it.
            if (!listener.hasChannel(Ask.TYPE)) {
                listener.disconnect(missing());
                return;
            }
            // The task stays open after this. It ends only when the Told handler finishes it or
            // the connection is dropped.
            send.accept(new Ask());
        }

        @Override
        public ConfigurationTask.Type type() {
            return TYPE;
        }
    }
}
