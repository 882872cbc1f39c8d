package net.lordedex.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.lordedex.market.OilGoods;

/**
 * Per-hauler tallies of deliveries, oil and depth, kept both for all time and for the current
 * week.
 */
public final class Haulers {

  /** how many haulers the weekly list names. **/
  public static final int NAMED = 3;

  /** buckets for the hundred milestone. **/
  static final long HUNDRED = 100;
  /** buckets for the thousand milestone. **/
  static final long THOUSAND = 1_000;

  /** from this layer on a haul counts as deep. **/
  static final int DEEP_LAYER = 4;

  private Haulers() {
  }

  /**
   * A null or blank name keeps the name already stored, so an unnamed report never erases a known
   * hauler's name.
   */
  static Hauler of(PolisState state, UUID who, String name) {
    Hauler hauler = state.haulers.computeIfAbsent(who, key -> new Hauler());
    if (name != null && !name.isBlank()) {
      hauler.name = Naming.clean(name);
    }
    return hauler;
  }

  /**
   * One parcel brought in: counts the delivery and the layer it came from,
   * and awards the deep milestone when it carries oil from a deep layer.
   */
  public static void filed(
      PolisState state, MinecraftServer server, UUID bearer,
      String name, String itemId, int count, int layer) {
    if (bearer == null) {
      return;
    }
    Hauler hauler = of(state, bearer, name);
    hauler.deliveries++;
    hauler.weekDeliveries++;
    hauler.deepest = Math.max(hauler.deepest, layer);
    hauler.weekDeepest = Math.max(hauler.weekDeepest, layer);

    // The deep milestone needs both a deep layer and at least one bucket of oil in the parcel.
    if (layer >= DEEP_LAYER && OilGoods.buckets(itemId, count) > 0) {
      Milestones.award(server, bearer, Milestone.HAUL_DEEP);
    }
  }

  /**
   * Credits the oil a hauler delivered and awards the hauling milestones.
   */
  public static void credited(
      PolisState state, MinecraftServer server, UUID who, String name,
      long buckets, boolean byTrain, int deepest) {
    // A zero or negative credit changes nothing and awards nothing, not even the first-haul
    // milestone.
    if (who == null || buckets <= 0) {
      return;
    }
    Hauler hauler = of(state, who, name);
    hauler.buckets += buckets;
    hauler.weekBuckets += buckets;
    hauler.deepest = Math.max(hauler.deepest, deepest);
    hauler.weekDeepest = Math.max(hauler.weekDeepest, deepest);

    Milestones.award(server, who, Milestone.HAUL_FIRST);
    if (byTrain) {
      Milestones.award(server, who, Milestone.HAUL_RAIL);
    }
    if (deepest >= DEEP_LAYER) {
      Milestones.award(server, who, Milestone.HAUL_DEEP);
    }
    // Checked against the lifetime total, so small credits add up: 60 then 50 buckets reaches 110
    // and passes the hundred mark on the second call.
    if (hauler.buckets >= HUNDRED) {
      Milestones.award(server, who, Milestone.HAUL_HUNDRED);
    }
    if (hauler.buckets >= THOUSAND) {
      Milestones.award(server, who, Milestone.HAUL_THOUSAND);
    }
  }

  /** one row of the weekly list. **/
  public record Named(UUID id, String name, long buckets, int deliveries, int deepest) {
  }

  /**
   * The week's list: the top {@value #NAMED} haulers by oil carried,
   * strongest first. haulers who carried nothing this week are left out.
   */
  public static List<Named> week(PolisState state) {
    List<Named> named = new ArrayList<>();
    for (Map.Entry<UUID, Hauler> entry : state.haulers.entrySet()) {
      Hauler hauler = entry.getValue();
      if (hauler.weekBuckets <= 0) {
        continue;
      }
      named.add(new Named(entry.getKey(), hauler.name,
          hauler.weekBuckets, hauler.weekDeliveries, hauler.weekDeepest));
    }
    // Ties on buckets fall to more deliveries, then a deeper layer, then name order.
    named.sort(Comparator.comparingLong(Named::buckets).reversed()
        .thenComparing(Comparator.comparingInt(Named::deliveries).reversed())
        .thenComparing(Comparator.comparingInt(Named::deepest).reversed())
        .thenComparing(Named::name));
    // Only a trimmed list is copied; a list of three or fewer is the sorted list itself.
    return named.size() > NAMED ? List.copyOf(named.subList(0, NAMED)) : named;
  }

  /** the week rolls over: the weekly counts reset and the line usage turns. **/
  public static void turn(PolisState state) {
    for (Hauler hauler : state.haulers.values()) {
      hauler.weekBuckets = 0;
      hauler.weekDeliveries = 0;
      // -1 lies below every layer, so the first haul of the week sets the week's depth even from
      // layer 0.
      hauler.weekDeepest = -1;
      hauler.outMb = LineRule.turn(hauler.outMb);
    }
  }
}
