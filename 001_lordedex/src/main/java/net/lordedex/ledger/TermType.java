package net.lordedex.ledger;

/**
 * What a term binds. Seven kinds are structured and tracked; {@link #CUSTOM} holds everything else
 * as free text.
 */
public enum TermType {
  /** Deliver a quantity of an item to the creditor. */
  DELIVER(true),
  /** Pay a flat amount to the creditor. */
  PAY(true),
  /** Collateral identified by a title key. */
  COLLATERAL(true),
  /** A non-aggression term. */
  NON_AGGRESSION(true),
  /** Free text, not tracked. */
  CUSTOM(false),
  /** Deliver the chart of a named seep to the creditor. */
  CHART(true),
  /** A ceasefire for a set duration, optionally backed by a deposit. */
  CEASEFIRE(true),
  /** A standing guard over a named seep for a fee, with a bucket threshold. */
  GUARD(true);

  /**
   * False only for CUSTOM.
   */
  private final boolean tracked;

  TermType(boolean tracked) {
    this.tracked = tracked;
  }

  /** Whether this kind of term is tracked. */
  public boolean tracked() {
    return tracked;
  }

  /**
   * Why settlement is refused while a term of this kind is outstanding.
   *
   * @return the translation key naming what is outstanding, or {@code null} when settlement is not
   *     refused
   */
  public String settleRefusal() {
    // There is no default branch, so a new constant fails to compile until it gets a case here.
    // COLLATERAL, CUSTOM and NON_AGGRESSION never block settlement.
    return switch (this) {
      case DELIVER -> "polis.err.deliveries_outstanding";
      case PAY -> "polis.err.payments_outstanding";
      case GUARD -> "polis.err.guard_running";
      case COLLATERAL, CUSTOM, NON_AGGRESSION -> null;
      case CHART -> "polis.err.charts_outstanding";
      case CEASEFIRE -> "polis.err.ceasefire_running";
    };
  }
}
