// Stand-in for NeoForge's PayloadRegistrar: records each payload type with its codec, direction and handler.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** Where a payload may travel. */
    public enum Flow { TO_CLIENT, TO_SERVER, BOTH }

    /** One registered payload type. */
    public record Registration(String version, boolean optional, boolean configuration, Flow flow,
            StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec,
            IPayloadHandler<?> handler) {
    }

    private static final Map<ResourceLocation, Registration> REGISTERED = new ConcurrentHashMap<>();

    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    /** The same registrar, its payloads not required of the other side. */
    public PayloadRegistrar optional() { return new PayloadRegistrar(version, true); }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, false, Flow.TO_CLIENT, codec, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, false, Flow.TO_SERVER, codec, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, true, Flow.TO_CLIENT, codec, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, true, Flow.TO_SERVER, codec, handler);
    }

    private PayloadRegistrar add(CustomPacketPayload.Type<?> type, boolean configuration, Flow flow,
            StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec, IPayloadHandler<?> handler) {
        if (REGISTERED.putIfAbsent(type.id(), new Registration(version, optional, configuration, flow, codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
        }
        return this;
    }

    /** The registration of a payload type, or null (read by the stand-in's connection). */
    public static Registration registered(ResourceLocation id) { return REGISTERED.get(id); }
}
