package net.lordedex.server;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.lordedex.Vanilla;
import net.lordedex.watch.Actor;

/**
 * Where the {@link Actor} model meets the server: a player's UUID plus the name
 * the server itself shows. Everything else about an actor is intrinsic to its
 * type and lives in the model.
 */
public final class Actors {

    /**
     * The class only offers static helpers.
     */
    private Actors() {}

    /** A player, under the name in their game profile. */
    public static Actor of(ServerPlayer player) {
        // A machine wearing a player's skin must not pose as that player.
        if (Vanilla.fake(player)) return machine(player);
        return Actor.player(player.getUUID(), player.getGameProfile().getName());
    }

    /**
     * Any entity, classified by what it is: owned entities speak for their owner,
     * traceable ones for whoever set them loose, other living ones are mobs and the
     * rest are nature.
     */
    public static Actor of(Entity entity) {
        // A null entity has no actor, and null is what the caller gets back.
        if (entity == null) return null;
        // Players are tested first: a ServerPlayer is also a LivingEntity and would otherwise be
        // classed as a mob, and the fake-player test runs only through this path.
        if (entity instanceof ServerPlayer player) return of(player);
        String type = typeOf(entity);
        if (entity instanceof OwnableEntity owned && owned.getOwnerUUID() != null) {
            UUID owner = owned.getOwnerUUID();
            return Actor.pet(type, owner, nameOf(owner));
        }
        // A traceable entity carries its type and the person behind whoever set it loose.
        if (entity instanceof TraceableEntity traced && traced.getOwner() != null) {
            // The owner is classified in turn, so a chain of owners ends at the person behind it.
            Actor owner = of(traced.getOwner());
            UUID behalf = owner == null ? null : owner.person();
            return Actor.nature(type, behalf, owner == null ? "" : owner.personName());
        }
        return entity instanceof LivingEntity ? Actor.mob(type) : Actor.nature(type, null, "");
    }

    /**
     * A fake player acting as a machine, distinguished by the class it actually is.
     * It is tied to a person only when its UUID has a known name.
     */
    private static Actor machine(ServerPlayer fake) {
        // Create's Deployer is recognised by its class name.
        String type = fake.getClass().getSimpleName().equals("DeployerFakePlayer")
            ? "create:deployer" : "#machine";
        UUID id = fake.getUUID();
        // Until install is called every name is unknown, so every machine is left tied to no
        // person.
        String known = names.apply(id);
        String profile = fake.getGameProfile().getName();
        return Actor.machine(type, profile, known == null ? null : id, known == null ? "" : known);
    }

    /** A person's last known name by id; "" when unknown. */
    public static String nameOf(UUID id) {
        String known = id == null ? null : names.apply(id);
        return known == null ? "" : known;
    }

    private static String typeOf(Entity entity) {
        // String.valueOf turns a null key into the text "null" instead of throwing.
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    /**
     * The default knows no names; install replaces it.
     */
    private static Function<UUID, String> names = id -> null;

    /** Lets the classifier read a character's last known name without holding the whole state. */
    public static void install(Function<UUID, String> knownNames) {
        names = knownNames;
    }
}
