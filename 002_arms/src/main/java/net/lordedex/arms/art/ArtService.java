/*
 * Runs the server side of charged weapon arts. A client request opens a hold, and the matching
 * release, if charged long enough, picks an art from the held weapon and the posture of the body
 * ahead. The release then charges cooldown and stamina and starts a Performance, whose blows the
 * server tick lands at fixed ticks until it ends. Per-player state lives in STANCES, keyed by
 * UUID. The static dealing field is set only around each target.hurt call, so that adjust can
 * recognise the art's blow inside the damage pipeline; onAttack and onIncoming consult performing.
 */
package net.lordedex.arms.art;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.lordedex.arms.ArmsConfig;
import net.lordedex.arms.PolisArms;
import net.lordedex.arms.combat.ArmsHooks;
import net.lordedex.arms.combat.Attacks;
import net.lordedex.arms.combat.Strike;
import net.lordedex.arms.compat.Revival;
import net.lordedex.arms.net.ArmsNet;
import net.lordedex.arms.net.ArmsPayloads;
import net.lordedex.arms.rule.DamageRule;
import net.lordedex.arms.rule.Tuning;

/** The server-side steward of arts: listens for the hold/release, runs the performance, and reports back. */
public final class ArtService {
    /** Phases of {@link ArmsPayloads.ArtRequest}. */
    public static final int BEGIN = 0;
    public static final int RELEASE = 1;
    public static final int CANCEL = 2;

    /**
     * Id of the transient movement-speed modifier added by slow and removed by finish; because
     * slow removes it before adding, repeated slows replace each other instead of stacking.
     */
    private static final ResourceLocation RECOVERY =
            ResourceLocation.fromNamespaceAndPath("polis_arms", "art_recovery");
    /** Half-angle, in degrees, within which a body counts as ahead of the attacker. */
    private static final double AIM_HALF_ANGLE = 45.0;

    /**
     * Entries are created on a player's first request and dropped on logout, or when the tick loop
     * no longer finds the player online.
     */
    private static final Map<UUID, Stance> STANCES = new HashMap<>();

    /** The blow being dealt right now, read back through {@link #adjust}. */
    private static Dealing dealing;

    /** For one body struck: the art in play, read back through {@link #adjust} to price the blow. */
    private record Dealing(Player striker, LivingEntity target, Art art, ItemStack weapon) {
    }

    /** Per-player hold state, art cooldowns and the running performance. */
    private static final class Stance {
        /** When the held strike began, in ms -- {@code -1} while not holding. */
        private long holdSince = -1;
        /**
         * Server tick at which each art last went off; a missing entry means never used, passed to
         * ArtRule.ready as -1.
         */
        private final Map<Art, Long> used = new EnumMap<>(Art.class);
        /**
         * Non-null from release until finish; while set, release refuses any new art and
         * performing reports true.
         */
        private Performance doing;
    }

    /** A running art: its move fixed from the charge and the posture at release. */
    private record Performance(Art art, long started, ItemStack weapon, boolean twoHanded, double reach, long until) {
    }

    /** Server entrypoint for {@link ArmsPayloads.ArtRequest}. */
    public static void request(Player who, ArmsPayloads.ArtRequest request) {
        // Only a server player with a live server gets a stance.
        if (!(who instanceof ServerPlayer sp) || sp.getServer() == null) {
            return;
        }
        ArtTuning t = ArtConfig.tuning();
        if (!t.enabled()) {
            return;
        }
        Stance stance = STANCES.computeIfAbsent(sp.getUUID(), u -> new Stance());
        long now = Util.getMillis();
        switch (request.phase()) {
            case BEGIN -> stance.holdSince = now;
            case RELEASE -> {
                long began = stance.holdSince;
                stance.holdSince = -1;
                // holdSince is cleared before this check, so one BEGIN serves at most one RELEASE;
                // a release without a begin, or arriving later than staleMillis, is dropped
                // silently.
                if (began < 0 || now - began > t.staleMillis()) {
                    return;
                }
                // Both the server-measured hold and the client-reported heldMillis go to
                // ArtRule.charged together with the charge time and tolerance.
                if (ArtRule.charged(now - began, request.heldMillis(), t.chargeMillis(), t.toleranceMillis())) {
                    release(sp, stance, t);
                }
            }
            // CANCEL, or any other unrecognised phase, simply ends the hold.
            default -> stance.holdSince = -1;
        }
    }

    private static void release(ServerPlayer sp, Stance stance, ArtTuning t) {
        // Refused while dead, spectating, using an item such as a raised shield, or already
        // performing.
        if (!sp.isAlive() || sp.isSpectator() || sp.isUsingItem() || stance.doing != null) {
            return;
        }
        Tuning tuning = ArmsConfig.tuning();
        ItemStack weapon = sp.getMainHandItem();
        Attacks.Weapon held = Attacks.weaponOf(weapon, tuning);
        // weaponOf yields null for an item the arms base does not treat as a weapon, and then no
        // art is possible.
        if (held == null) {
            return;
        }
        // Reach first, so the posture finds the body it decides the art by.
        boolean bc = ModList.get().isLoaded("bettercombat");
        double reach = bc ? BetterCombatArt.reach(sp, weapon) : -1;
        // Better Combat's reach is used when present; a non-positive value, including the -1
        // sentinel, falls back to the vanilla interaction range.
        if (reach <= 0) {
            reach = sp.entityInteractionRange();
        }

        // With all set to false this returns at most one body, the one nearest the line of sight
        // within 45 degrees.
        List<LivingEntity> ahead = inReach(sp, reach, AIM_HALF_ANGLE, false);
        LivingEntity aimed = ahead.isEmpty() ? null : ahead.get(0);
        // Displacement since the previous tick, taken from the xo/yo/zo position, decides whether
        // the player counts as moving.
        Vec3 moved = sp.position().subtract(sp.xo, sp.yo, sp.zo);
        ArtContext context = ArtRule.context(
                aimed != null && aimed.isBlocking(),
                aimed != null && open(aimed),
                ArtRule.moving(moved.x, moved.z, sp.isSprinting()));
        Art art = ArtRule.pick(held.kind(), context);
        if (art == null) {
            return;
        }

        long gt = sp.getServer().getTickCount();
        Long last = stance.used.get(art);
        int cooldown = t.cooldownOf(art);
        if (!ArtRule.ready(last == null ? -1 : last, gt, cooldown)) {
            // Remaining ticks rounded up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2,
            // while exactly 20 ticks gives 1.
            long seconds = (ArtRule.left(last, gt, cooldown) + 19) / 20;
            sayAside(sp, Component.translatable("polis_arms.art.not_ready", Component.translatable(art.key()), seconds));
            return;
        }
        // Only paid once it will go off -- a refusal costs nothing.
        if (!ArmsHooks.spend(sp, t.staminaOf(art))) {
            sayAside(sp, "polis_arms.art.winded");
            return;
        }

        // The cooldown is stamped only after stamina was spent, so a winded refusal leaves the art
        // ready.
        stance.used.put(art, gt);
        boolean twoHanded = bc && BetterCombatArt.twoHanded(weapon);
        // The performance runs to its last hit plus recovery: started at tick 1000 with
        // lastHitTick 14 and recovery 10, until is 1024 and the client is told 24 ticks.
        long until = gt + art.lastHitTick() + t.recoveryOf(art);
        // The weapon is copied so the tick loop can compare later main-hand items against the one
        // held at release; the stored reach already includes the art's bonus.
        stance.doing = new Performance(art, gt, weapon.copy(), twoHanded, reach + art.reach(), until);
        slow(sp, t.recoverySlow());
        if (art.lunge() && sp.onGround() && t.lungeBlocks() > 0) {
            Vec3 look = sp.getLookAngle();
            Vec3 ground = new Vec3(look.x, 0, look.z);
            // Looking almost straight up or down leaves no horizontal direction to rush in, so no
            // lunge is applied.
            if (ground.lengthSqr() > 1.0E-6) {
                Vec3 rush = ground.normalize().scale(ArtRule.lungeSpeed(t.lungeBlocks(), 0.546));
                // Level rush: vertical motion is never pushed upward.
                sp.setDeltaMovement(rush.x, Math.min(0, sp.getDeltaMovement().y), rush.z);
                // Marks the player so the new velocity is sent to the client.
                sp.hurtMarked = true;
            }
        }
        if (bc) {
            animate(sp, stance.doing, 0);
            SoundEvent swing = BetterCombatArt.swingSound(weapon);
            BetterCombatArt.playSwing(sp, swing != null ? swing : SoundEvents.PLAYER_ATTACK_SWEEP);
        }
        sayAside(sp, art.key());
        log("polis_arms: {} releases {} ({}, {} reach)", sp.getName().getString(), art, context,
                String.format("%.1f", reach + art.reach()));
        ArmsNet.toPlayer(sp, new ArmsPayloads.ArtPerformed(art.ordinal(), (int) (until - gt)));
    }

    /** Lands the blows at their ticks, and closes out the performance. */
    public static void onServerTick(ServerTickEvent.Post e) {
        // Nothing to do when no player has ever sent a request.
        if (STANCES.isEmpty()) {
            return;
        }
        MinecraftServer server = e.getServer();
        long gt = server.getTickCount();
        Iterator<Map.Entry<UUID, Stance>> it = STANCES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Stance> en = it.next();
            Stance stance = en.getValue();
            ServerPlayer sp = server.getPlayerList().getPlayer(en.getKey());
            // A player no longer on the server list loses its stance here, as well as on logout.
            if (sp == null) {
                it.remove();
                continue;
            }
            Performance performance = stance.doing;
            if (performance == null) {
                continue;
            }
            // Death or reaching until ends the performance; finish also lifts the recovery slow.
            if (!sp.isAlive() || gt >= performance.until()) {
                finish(sp, stance);
                continue;
            }
            long age = gt - performance.started();
            Art art = performance.art();
            for (int i = 0; i < art.hits(); i++) {
                // Blow i lands windupTicks + 6·i ticks after the start; with a wind-up of 8 and
                // three hits, that is ages 8, 14 and 20, so at most one blow matches any one tick.
                long at = art.windupTicks() + 6L * i;
                if (age != at) {
                    continue;
                }
                // A weapon switch cancels the rest of the blows.
                if (!ItemStack.isSameItem(performance.weapon(), sp.getMainHandItem())) {
                    // This only leaves the loop for the current tick; each later blow repeats the
                    // same check when its own tick comes.
                    break;
                }
                strike(sp, performance, ArtConfig.tuning());
                if (i + 1 < art.hits()) {
                    // After each blow except the last, the next swing animation starts at once.
                    animate(sp, performance, i + 1);
                }
            }
        }
    }

    /** Server-side only: one blow lands, through the vanilla pipeline, carrying the art. */
    private static void strike(ServerPlayer sp, Performance performance, ArtTuning tuning) {
        Art art = performance.art();
        // The art's shape sets both the arc's half-angle and whether every body in it is struck or
        // only the nearest.
        List<LivingEntity> reached = inReach(sp, performance.reach(), art.shape().halfAngle(), art.shape().all());
        log("polis_arms: {} strikes with {} at {} bodies", sp.getName().getString(), art, reached.size());
        // Base damage is read once from the attack-damage attribute, then scaled per target.
        double base = sp.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // This is the live main-hand stack, not the performance's copy, so durability is taken
        // from the item actually held.
        ItemStack weapon = sp.getMainHandItem();
        for (LivingEntity target : reached) {
            boolean guarded = target.isBlocking();
            boolean open = open(target);
            // Against a raised guard, OPENS and DISARMS end the use before the blow is dealt;
            // DISARMS also puts the guarding item on cooldown.
            if (guarded && (art.effect() == ArtEffect.OPENS || art.effect() == ArtEffect.DISARMS)) {
                if (art.effect() == ArtEffect.DISARMS) {
                    disarm(target, tuning.disarmTicks());
                } else {
                    target.stopUsingItem();
                }
            }
            // For example, base 6, art damage 1.5, damage scale 1.0 and an open target with
            // openDamage 1.25 gives 6 × 1.5 × 1.0 × 1.25 = 11.25.
            float amount = (float) (base * art.damage() * tuning.damageScale() * (open ? art.openDamage() : 1.0));
            // Clears the hurt cooldown so several blows of one art can each land in quick
            // succession.
            target.invulnerableTime = 0;
            // Set only for the duration of hurt, and cleared in finally even if hurt throws, so
            // adjust can match it only during this one blow.
            dealing = new Dealing(sp, target, art, weapon);
            boolean landed;
            try {
                landed = target.hurt(sp.damageSources().playerAttack(sp), amount);
            } finally {
                dealing = null;
            }
            // A blow that did not land costs no exhaustion or durability and applies no effect.
            if (!landed) {
                continue;
            }
            sp.setLastHurtMob(target);
            sp.causeFoodExhaustion(0.1F);
            if (!weapon.isEmpty()) {
                weapon.hurtAndBreak(1, sp, EquipmentSlot.MAINHAND);
            }
            switch (art.effect()) {
                // Effects follow only a landed blow; STAGGERS both slows the target and opens it.
                case OPENS, DISARMS -> Openings.open(target, sp, tuning.openTicks());
                case STAGGERS -> {
                    stagger(target, tuning.staggerTicks());
                    Openings.open(target, sp, tuning.openTicks());
                }
                case HOBBLES -> target.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, tuning.staggerTicks(), 1), sp);
                default -> {
                }
            }
        }
    }

    /** The payoff of the art, carried into the arms base's own penetration and armour roll. */
    public static Strike adjust(LivingEntity body, DamageSource source, Strike strike) {
        Dealing now = dealing;
        // Any other blow, whether to another body or from another source, passes through
        // unchanged.
        if (now == null || now.target() != body || source.getEntity() != now.striker()) {
            return strike;
        }
        Tuning tuning = ArmsConfig.tuning();
        Attacks.Weapon held = Attacks.weaponOf(now.weapon(), tuning);
        if (held == null) {
            return strike;
        }
        Art art = now.art();
        // The art changes the damage kind and spread through its swing shape and adds its
        // penetration to the weapon's; rifle, ranged, zone and origin are kept from the incoming
        // strike.
        return new Strike(
                DamageRule.kindOf(held.kind(), art.shape().swing()),
                held.pen() + art.pen(),
                DamageRule.spreadOf(held.spread(), art.shape().swing(), tuning.spread()),
                strike.rifle(), strike.ranged(), strike.zone(), false, strike.from());
    }

    /** No ordinary attack mid-performance -- the swing and the blow are the move's own. */
    public static void onAttack(AttackEntityEvent e) {
        if (performing(e.getEntity())) {
            e.setCanceled(true);
        }
    }

    /** Scales damage taken from an attacker while a performance runs. */
    public static void onIncoming(LivingIncomingDamageEvent e) {
        // Only players in mid-performance are affected, and only by damage with an attacking
        // entity; with a multiplier of 1.5, a hit of 4 becomes 6.
        if (!(e.getEntity() instanceof Player player) || e.getSource().getEntity() == null
                || !performing(player)) {
            return;
        }
        e.setAmount((float) (e.getAmount() * ArtConfig.tuning().recoveryDamageTaken()));
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops cooldowns and any running performance; a later request starts from a fresh stance.
        STANCES.remove(e.getEntity().getUUID());
    }

    /**
     * True from a successful release until finish clears the performance.
     */
    public static boolean performing(Player player) {
        Stance stance = STANCES.get(player.getUUID());
        return stance != null && stance.doing != null;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** Slows the body and, for a player, resets the attack swing. */
    static void stagger(LivingEntity body, int ticks) {
        // Zero or negative duration does nothing.
        if (ticks <= 0) {
            return;
        }
        // Amplifier 1 is Slowness II.
        body.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 1));
        if (body instanceof Player p) {
            p.resetAttackStrengthTicker();
            if (ModList.get().isLoaded("bettercombat")) {
                BetterCombatArt.interrupt(p);
            }
        }
    }

    /**
     * Shown on the action bar rather than in chat.
     */
    static void sayAside(ServerPlayer player, String key) {
        sayAside(player, Component.translatable(key));
    }

    private static void sayAside(ServerPlayer player, Component line) {
        player.displayClientMessage(line, true);
    }

    private static boolean open(LivingEntity body) {
        if (Openings.isOpen(body)) {
            return true;
        }
        // Besides an opening from Openings, a player counts as open when downed, and Revival is
        // consulted only when hardcorerevival is loaded.
        return body instanceof Player player && ModList.get().isLoaded("hardcorerevival")
                && Revival.down(player);
    }

    private static void disarm(LivingEntity body, int ticks) {
        // Read before stopUsingItem, which ends the use.
        ItemStack guard = body.getUseItem();
        body.stopUsingItem();
        if (body instanceof Player player && !guard.isEmpty() && ticks > 0) {
            player.getCooldowns().addCooldown(guard.getItem(), ticks);
            // Shield-break effect for clients.
            player.level().broadcastEntityEvent(player, (byte) 30);
        }
    }

    /**
     * Bodies inside the arc -- nearest to the line of sight first, at most the one, or every one in reach.
     */
    private static List<LivingEntity> inReach(ServerPlayer sp, double reach, double halfAngle, boolean all) {
        Vec3 eye = sp.getEyePosition();
        Vec3 look3 = sp.getViewVector(1);
        double[] look = {look3.x, look3.y, look3.z};
        // A coarse box search, one block wider than the reach; ArtRule.inReach makes the exact arc
        // test.
        AABB area = sp.getBoundingBox().inflate(reach + 1);
        List<LivingEntity> found = new ArrayList<>();
        Map<LivingEntity, Double> off = new HashMap<>();
        for (LivingEntity body : sp.level().getEntitiesOfClass(LivingEntity.class, area,
                b -> b != sp && b.isAlive() && b.isPickable() && !b.isSpectator())) {
            // Allies, the player's own vehicle and its fellow passengers are never struck.
            if (sp.isAlliedTo(body) || body == sp.getVehicle() || body.isPassengerOfSameVehicle(sp)) {
                continue;
            }
            AABB box = body.getBoundingBox();
            // The eye height is clamped into the target's box, so distance and angle are measured
            // to the nearest height on the body, from its centre column.
            double y = Mth.clamp(eye.y, box.minY, box.maxY);
            double x = body.getX() - eye.x;
            double z = body.getZ() - eye.z;
            if (!ArtRule.inReach(x, y - eye.y, z, look, reach, box.getXsize() / 2.0, halfAngle)
                    || !sp.hasLineOfSight(body)) {
                continue;
            }
            found.add(body);
            // How close to the middle line; the sort puts the closest first.
            off.put(body, ArtRule.offLine(x, y - eye.y, z, look));
        }
        found.sort(Comparator.comparingDouble(off::get));
        // The list sorted closest to the line of sight first, or, when all is false, just its
        // head, or it left empty.
        return all ? found : found.isEmpty() ? found : List.of(found.get(0));
    }

    /** Plays the art's swing animation through Better Combat. */
    private static void animate(ServerPlayer sp, Performance performance, int swing) {
        if (!ModList.get().isLoaded("bettercombat")) {
            return;
        }
        Art art = performance.art();
        // The wind-up is half of the animation's length.
        float windup = swing == 0 ? art.windupTicks() : 6.0F;
        float length = 2.0F * windup;
        BetterCombatArt.animate(sp, art.animation(swing, performance.twoHanded()), performance.twoHanded(),
                length, windup / length, performance.reach());
    }

    // ------------------------------------------------------------------
    // Bookkeeping
    // ------------------------------------------------------------------

    /** Slows the player during recovery with a transient speed modifier. */
    private static void slow(ServerPlayer player, double fraction) {
        var speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null || fraction <= 0) {
            return;
        }
        speed.removeModifier(RECOVERY);
        // ADD_MULTIPLIED_TOTAL with a negative amount scales the final speed; a fraction of 0.3
        // leaves 70 % of normal speed.
        speed.addTransientModifier(new AttributeModifier(RECOVERY, -fraction,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void finish(ServerPlayer sp, Stance stance) {
        stance.doing = null;
        var speed = sp.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(RECOVERY);
        }
    }

    private static void log(String line, Object... args) {
        // Blow logging is controlled by the arms config and is silent unless logBlows is set.
        if (ArmsConfig.logBlows()) {
            PolisArms.LOGGER.info(line, args);
        }
    }

    /**
     * Static-only holder; never instantiated.
     */
    private ArtService() {
    }
}
