/*
 * Holds the string keys of the per-week counters: seven kinds have named constants, and KINDS
 * lists all eighteen in one fixed order.
 */
package net.lordedex.server;

import java.util.List;

/**
 * Names of the counters kept per week.
 */
public final class HuntWeek {

  private HuntWeek() {
  }

  public static final String OUTPOSTS_SERVED = "outposts_served";

  public static final String MUSTERS = "musters";

  public static final String COUNTER_SALES = "counter_sales";

  public static final String OIL_OUT = "oil_out";

  public static final String MINTED = "minted";
  public static final String BURNED = "burned";

  public static final String DRIFTED = "drifted";

  /**
   * Holds the named constants' values as repeated literals, so changing one constant's string
   * needs the matching entry here changed too; List.of makes this list unmodifiable.
   */
  public static final List<String> KINDS = List.of(
      "marks", "sentences", "catches", "paid",
      "crossings", "gates", "waybills",
      "waybills_refused", "rifts_opened", "rifts_closed",
      "oil_crossed", "outposts_served", "musters", "counter_sales",
      "oil_out", "minted", "burned", "drifted");
}
