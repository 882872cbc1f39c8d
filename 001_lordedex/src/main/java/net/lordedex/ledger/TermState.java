package net.lordedex.ledger;

/** Live state of a {@link Term}. */
public enum TermState {
  /**
   * Only PENDING terms can be awaiting, overdue, near their deadline or closing.
   */
  PENDING,
  DISPUTED,
  FULFILLED,
  BREACHED,
  RELEASED
}
