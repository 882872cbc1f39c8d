package net.lordedex.arms.art;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Better Combat, reached by reflection so that nothing here loads its classes: a weapon's reach, whether it is
 * two-handed, its swing sound, and the attack animations players see. Every call comes only while Better Combat is
 * loaded; a lookup that fails answers as if the weapon had no Better Combat attributes, and an animation is then
 * not shown.
 */
final class BetterCombatArt {

    /**
     * Class names are held as strings, so no Better Combat class loads until a lookup runs. If a
     * name no longer matches, every lookup comes back empty and the methods answer as for a weapon
     * with no attributes.
     */
    private static final String REGISTRY = "net.bettercombat.logic.WeaponRegistry";
    private static final String ANIMATION = "net.bettercombat.network.Packets$AttackAnimation";
    private static final String HAND = "net.bettercombat.logic.AnimatedHand";

    /** Blocks within which other players are sent a swing animation. */
    private static final double SEEN_WITHIN = 64.0;

    /** Looked-up classes and methods by name; empty when absent. */
    private static final Map<String, Optional<Object>> FOUND = new HashMap<>();

    /** The weapon's attack range, or -1 when Better Combat gives it none. */
    static double reach(ServerPlayer player, ItemStack weapon) {
        // -1 whenever the attributes are absent or attackRange is not a Number.
        return call(attributes(weapon), "attackRange") instanceof Number range ? range.doubleValue() : -1;
    }

    /** Whether Better Combat holds the weapon in both hands. */
    static boolean twoHanded(ItemStack weapon) {
        return Boolean.TRUE.equals(call(attributes(weapon), "isTwoHanded"));
    }

    /** The swing sound of the weapon's first attack, or null. */
    static SoundEvent swingSound(ItemStack weapon) {
        if (!(call(attributes(weapon), "attacks") instanceof Object[] attacks) || attacks.length == 0) {
            return null;
        }
        // call passes null through, so a missing swingSound or id leaves id null and the method
        // returns null.
        ResourceLocation id = call(call(attacks[0], "swingSound"), "id") instanceof String name
                ? ResourceLocation.tryParse(name) : null;
        // Built from the id alone, so the sound needs no registry lookup.
        return id == null ? null : SoundEvent.createVariableRangeEvent(id);
    }

    /** The swing sound, heard around the striker. */
    static void playSwing(ServerPlayer player, SoundEvent sound) {
        // A null player means the striker hears the sound as well as everyone near.
        player.level().playSound(null, player.blockPosition(), sound, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** Stops the player's running attack animation and upswing. */
    static void interrupt(Player player) {
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }
        // stop is static, so it is invoked on null.
        Object stop = invoke(method(ANIMATION, "stop", int.class, int.class), null, sp.getId(), 0);
        if (stop instanceof CustomPacketPayload payload) {
            show(sp, payload);
        }
    }

    /**
     * Plays the attack animation on the striker and the players near: {@code length} ticks long, the blow landing
     * at {@code upswing} of it. The reach is the art's own; Better Combat's packet does not carry it.
     */
    static void animate(ServerPlayer sp, String animation, boolean twoHanded, float length, float upswing,
            double reach) {
        Object hand = enumValue(HAND, twoHanded ? "TWO_HANDED" : "MAIN_HAND");
        // Cached under the "#new" key. The constructor is chosen by having five parameters: entity
        // id, hand, animation name, length and upswing.
        Object made = find(ANIMATION + "#new", () -> {
            for (Constructor<?> c : Class.forName(ANIMATION).getConstructors()) {
                if (c.getParameterCount() == 5) {
                    return c;
                }
            }
            return null;
        });
        // The hand is null when the AnimatedHand enum or that constant cannot be found.
        if (hand == null || !(made instanceof Constructor<?> ctor)) {
            return;
        }
        try {
            if (ctor.newInstance(sp.getId(), hand, animation, length, upswing) instanceof CustomPacketPayload payload) {
                show(sp, payload);
            }
        } catch (ReflectiveOperationException | RuntimeException failed) {
            // No animation, the art goes on.
        }
    }

    /** Sends the payload to the striker and every player near in its level. */
    private static void show(ServerPlayer sp, CustomPacketPayload payload) {
        for (ServerPlayer other : sp.server.getPlayerList().getPlayers()) {
            // The 64 blocks are measured in a straight line in three dimensions, and only within
            // the striker's level. The striker itself is at distance 0, so it is always sent the
            // payload.
            if (other.level() == sp.level() && other.position().distanceTo(sp.position()) <= SEEN_WITHIN) {
                PacketDistributor.sendToPlayer(other, payload);
            }
        }
    }

    // ------------------------------------------------------------------
    // Reflection
    // ------------------------------------------------------------------

    private interface Lookup {
        Object find() throws ReflectiveOperationException;
    }

    private static Object attributes(ItemStack weapon) {
        return invoke(method(REGISTRY, "getAttributes", ItemStack.class), null, weapon);
    }

    /**
     * Synchronized because FOUND is a plain HashMap.
     */
    private static synchronized Object find(String name, Lookup lookup) {
        return FOUND.computeIfAbsent(name, n -> {
            try {
                return Optional.ofNullable(lookup.find());
            } catch (ReflectiveOperationException | LinkageError missing) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    private static Method method(String type, String name, Class<?>... parameters) {
        // The key joins the type and name with "#". Enum keys use "." instead, so the two kinds
        // cannot collide.
        return find(type + "#" + name, () -> Class.forName(type).getMethod(name, parameters)) instanceof Method m ? m : null;
    }

    private static Object enumValue(String type, String name) {
        return find(type + "." + name, () -> {
            for (Object constant : Class.forName(type).getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(name)) {
                    return constant;
                }
            }
            return null;
        });
    }

    private static Object invoke(Method method, Object on, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(on, args);
        } catch (ReflectiveOperationException | RuntimeException failed) {
            return null;
        }
    }

    /** A no-argument accessor of the object, or null. */
    private static Object call(Object on, String name) {
        if (on == null) {
            return null;
        }
        try {
            // getMethod sees only public methods, inherited ones included.
            return on.getClass().getMethod(name).invoke(on);
        } catch (ReflectiveOperationException | RuntimeException failed) {
            return null;
        }
    }

    private BetterCombatArt() {
    }
}
