package net.lordedex.atmos.post;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.atmos.AtmosConfig;
import net.lordedex.atmos.compat.CartPuller;
import net.lordedex.atmos.compat.EncumberedWeight;

/**
 * Slows carriers by the weight of their cargo: riders on their mounts, chested
 * horses, boats and carts with their drivers or pullers, and leashed cargo.
 *
 * <p>The slowdown is a transient movement-speed modifier, set once a second.
 */
public final class Cargo {
    /**
     * One fixed id, so each pass replaces the modifier instead of stacking another.
     */
    public static final ResourceLocation SLOWED =
            ResourceLocation.fromNamespaceAndPath("polis_atmos", "cargo");

    /** How far around each player cargo is looked for. */
    public static final double REACH = 32.0;

    private static final int EVERY_TICKS = 20;

    private Cargo() {}

    /** Per player, the load on what they lead by leash; replaced each pass. */
    private static volatile Map<UUID, Double> led = Map.of();

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once every 20 ticks.
        if (server.getTickCount() % EVERY_TICKS != 0) return;
        // Without encumbrance weights nothing is done, and existing slowdowns are left as they
        // are.
        if (!EncumberedWeight.available()) return;

        Map<LivingEntity, Double> loads = new IdentityHashMap<>();
        Map<UUID, Double> leading = new HashMap<>();
        /** By identity: each entity is looked at once per pass. */
        Set<Entity> asked = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean riderCounts = AtmosConfig.cargoRiderCounts();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players are marked first, so each gets a share below, loaded or not, and none is
            // carried by another.
            asked.add(player);
            if (riderCounts) {
                // A rider loads a living mount; a boat's driver bears their own weight, since the
                // boat is not living.
                if (player.getVehicle() instanceof LivingEntity mount) {
                    loads.merge(mount, EncumberedWeight.of(player), Double::sum);
                } else if (player.getVehicle() instanceof Boat boat && boat.getControllingPassenger() == player) {
                    loads.merge(player, EncumberedWeight.of(player), Double::sum);
                }
            }
            HolderLookup.Provider registries = player.registryAccess();
            // Weighs stacks with everything packed inside them.
            ToDoubleFunction<ItemStack> weigh = Burden.whole(EncumberedWeight::of, registries);
            // Extends 32 blocks on every side of the player's box.
            for (Entity near : player.level().getEntities(player, player.getBoundingBox().inflate(REACH), Cargo::mayCarry)) {
                if (!asked.add(near)) continue; // weighed once, even where two players can see it
                carry(near, weigh, loads, leading);
            }
        }

        /** Replaced whole each pass, so a dropped lead clears on the next one. */
        led = leading;

        /** Read once per pass. */
        double first = EncumberedWeight.firstStep();
        double second = EncumberedWeight.secondStep();

        /** Everything looked at gets its share, so one carrying nothing loses
            the slowdown. */
        for (Entity entity : asked) {
            if (entity instanceof LivingEntity living) {
                double load = loads.getOrDefault(living, 0.0);
                wear(living, CargoRule.share(load, first, second, AtmosConfig.cargoFirstShare(), AtmosConfig.cargoSecondShare()));
            }
        }
        for (var carrier : loads.entrySet()) {
            /** Carriers reached only through others, such as mounts and cart
                pullers out of reach. */
            if (!asked.contains(carrier.getKey())) {
                wear(carrier.getKey(), CargoRule.share(carrier.getValue(), first, second, AtmosConfig.cargoFirstShare(), AtmosConfig.cargoSecondShare()));
            }
        }
    }

    /**
     * The load on what the player leads by leash, as of the last pass; zero
     * when there is none.
     */
    public static double ledBy(Player player) {
        // A player with no entry from the last pass leads 0.
        return led.getOrDefault(player.getUUID(), 0.0);
    }

    /** Drops every lead load. */
    public static void forgetAll() {
        led = Map.of();
    }

    /** Clears the slowdown of a player getting off a boat. */
    public static void onDismount(EntityMountEvent event) {
        if (event.isDismounting()
                && event.getEntityBeingMounted() instanceof Boat
                && event.getEntityMounting() instanceof ServerPlayer player) {
            // A full share removes the modifier now rather than at the next pass.
            wear(player, 1.0);
        }
    }

    /** The fraction of its speed the carrier keeps; 1.0 without the modifier. */
    public static double shareOf(LivingEntity carrier) {
        AttributeInstance speed = carrier.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeModifier turn = speed == null ? null : speed.getModifier(SLOWED);
        // The amount is share - 1, so -0.25 means 0.75 of speed kept.
        return turn == null ? 1.0 : 1.0 + turn.amount();
    }

    private static boolean mayCarry(Entity entity) {
        /** Container entities and horses may hold cargo. */
        if (entity instanceof ContainerEntity || entity instanceof AbstractHorse) return true;
        /** Anything else already slowed is looked at so its slowdown can be
            cleared. */
        return entity instanceof LivingEntity mob && shareOf(mob) < 1.0;
    }

    private static void carry(
            Entity entity,
            ToDoubleFunction<ItemStack> weigh,
            Map<LivingEntity, Double> loads,
            Map<UUID, Double> leading) {
        /** A chested horse carries its chest, and passes it on to whoever
            leads it. */
        if (entity instanceof AbstractChestedHorse horse) {
            if (!horse.hasChest()) return;
            double packed = 0;
            // Three rows per column: 5 columns give 15 slots.
            int slots = horse.getInventoryColumns() * 3;
            // Chest slots start at 500 in getSlot numbering; slot 0 is 500.
            for (int slot = 0; slot < slots; slot++) packed += weigh.applyAsDouble(horse.getSlot(499 + 1 + slot).get());
            // The horse is slowed by its chest, and whoever leads it gets the same load again.
            loads.merge(horse, packed, Double::sum);
            lead(horse, packed, loads, leading);
            return;
        }
        /** A boat or cart loads its driver or puller, or else whoever leads
            it; one that is neither driven, pulled nor leashed loads no one. */
        if (entity instanceof ContainerEntity container) {
            LivingEntity carrier = carrierOf(entity);
            if (carrier == null && !(entity instanceof Leashable tied && tied.isLeashed())) return;
            double packed = 0;
            for (ItemStack stack : container.getItemStacks()) packed += weigh.applyAsDouble(stack);
            // A driven or pulled vessel loads only that carrier, even when it is also leashed.
            if (carrier != null) loads.merge(carrier, packed, Double::sum);
            else lead(entity, packed, loads, leading);
        }
    }

    /** Puts a leashed load on whoever holds the lead: a player directly, or
        the driver of a boat it is tied to. */
    private static void lead(Entity carried, double packed, Map<LivingEntity, Double> loads, Map<UUID, Double> leading) {
        // A zero load leaves no entry, so the leader counts as leading 0.
        if (packed <= 0 || !(carried instanceof Leashable tied) || !tied.isLeashed()) return;
        Entity holder = tied.getLeashHolder();
        // A boat holding the lead passes the load to its driver as ordinary load, not as lead.
        if (holder instanceof Player player) {
            leading.merge(player.getUUID(), packed, Double::sum);
        } else if (holder instanceof Boat boat && boat.getControllingPassenger() instanceof Player driver) {
            loads.merge(driver, packed, Double::sum);
        }
    }

    private static LivingEntity carrierOf(Entity vessel) {
        if (vessel instanceof Boat boat) {
            // Only a player driving counts for a boat.
            return boat.getControllingPassenger() instanceof Player driver ? driver : null;
        }
        /** Whatever pulls a cart, if anything. */
        return CartPuller.of(vessel) instanceof net.minecraft.world.entity.LivingEntity puller ? puller : null;
    }

    /** Sets the carrier's slowdown so it keeps {@code share} of its speed;
        a full share, creative or spectator removes it. */
    private static void wear(LivingEntity carrier, double share) {
        AttributeInstance speed = carrier.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // Creative and spectator players are never slowed.
        boolean exempt = carrier instanceof Player player && (player.isCreative() || player.isSpectator());
        if (share >= 1.0 || exempt) {
            if (speed.hasModifier(SLOWED)) speed.removeModifier(SLOWED);
            return;
        }
        AttributeModifier current = speed.getModifier(SLOWED);
        // Skips an update when the amount is unchanged; it is computed the same way each pass, so
        // an exact compare holds.
        if (current != null && current.amount() == share - 1.0) return;
        /** Multiplies the total, so it composes with other speed modifiers. */
        speed.addOrUpdateTransientModifier(new AttributeModifier(SLOWED, share - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
}
