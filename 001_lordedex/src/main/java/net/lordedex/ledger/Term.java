package net.lordedex.ledger;

import java.util.UUID;

/**
 * A single term of an agreement: structured kinds the runtime can track, plus one free-text
 * {@link TermType#CUSTOM} term for everything else. A custom term is {@link #answerable} only when
 * both parties are set.
 */
public final class Term {

  /** The {@link #itemId} marking a {@link TermType#CEASEFIRE} as past-the-wall only. */
  public static final String PAST_THE_WALL = "dark";

  /**
   * Mutable through type(TermType), so the predicates below go by the current type, not the
   * factory that built the term.
   */
  private TermType type;
  /**
   * Every term starts PENDING. awaiting, overdue and nearDeadline hold only while it stays
   * PENDING.
   */
  private TermState state = TermState.PENDING;

  private UUID debtor;
  private UUID creditor;

  /** Item, title or seep id, depending on the type. */
  private String itemId = "";
  /** Quantity to deliver, amount to pay, or the guard fee. */
  private int amount;
  /** Units delivered so far (partial delivery progress). */
  private int delivered;

  /** Deadline in minutes once the clock starts (0 = no deadline). */
  private int deadlineMinutes;
  /** Absolute deadline once the clock has started (0 = not started). */
  private long deadline;
  /**
   * Time by which notice is awaited before the clock starts (0 = none). Use {@link #awaiting} to
   * tell a pending notice from a running clock.
   */
  private long noticeBy;
  /** Free text for {@link TermType#CUSTOM}. */
  private String text = "";

  /** Whether the closing warning was already given; reset by {@link #feeDue}. */
  private boolean warned;

  /** Deposit posted with a {@link TermType#CEASEFIRE}; never negative. */
  private int deposit;
  /** Whether {@link #deposit} is currently held. */
  private boolean depositHeld;
  /** A {@link TermType#GUARD}'s threshold in buckets; never negative. */
  private int threshold;

  /** A non-aggression term with no parties or fields. */
  public static Term nonAggression() {
    return new Term(TermType.NON_AGGRESSION);
  }

  /** A free-text term between the two parties. */
  public static Term custom(UUID debtor, UUID creditor, String text) {
    Term term = new Term(TermType.CUSTOM);
    term.debtor = debtor;
    term.creditor = creditor;
    term.text = text;
    return term;
  }

  /** A free-text term about a share of a seep, with the seep id in {@link #itemId}. */
  public static Term seepShare(UUID debtor, UUID creditor, String seepId, String text) {
    Term term = custom(debtor, creditor, text);
    term.itemId = seepId;
    return term;
  }

  /**
   * A term built this way is CUSTOM with no parties, so answerable() is false until both debtor
   * and creditor are set.
   */
  public Term() {
    this.type = TermType.CUSTOM;
  }

  public Term(TermType type) {
    this.type = type;
  }

  /** A delivery of {@code amount} x {@code itemId} the debtor owes the creditor. */
  public static Term deliver(
      UUID debtor, UUID creditor, String itemId, int amount, int deadlineMinutes) {
    Term term = new Term(TermType.DELIVER);
    term.debtor = debtor;
    term.creditor = creditor;
    term.itemId = itemId;
    term.amount = amount;
    term.deadlineMinutes = deadlineMinutes;
    return term;
  }

  /** A flat payment of {@code amount}. */
  public static Term pay(UUID debtor, UUID creditor, int amount, int deadlineMinutes) {
    Term term = new Term(TermType.PAY);
    term.debtor = debtor;
    term.creditor = creditor;
    term.amount = amount;
    term.deadlineMinutes = deadlineMinutes;
    return term;
  }

  /** Collateral identified by {@code titleKey}. */
  public static Term collateral(UUID debtor, UUID creditor, String titleKey) {
    Term term = new Term(TermType.COLLATERAL);
    term.debtor = debtor;
    term.creditor = creditor;
    term.itemId = titleKey;
    return term;
  }

  /** A chart of {@code sectorId} the debtor owes the creditor. */
  public static Term chart(UUID debtor, UUID creditor, String sectorId, int deadlineMinutes) {
    Term term = new Term(TermType.CHART);
    term.debtor = debtor;
    term.creditor = creditor;
    term.itemId = sectorId;
    // A chart is one unit, so remaining() starts at 1 and reaches 0 after a single delivery.
    term.amount = 1;
    term.deadlineMinutes = deadlineMinutes;
    return term;
  }

  /**
   * A ceasefire lasting {@code deadlineMinutes}, backed by {@code deposit}. A {@code pastTheWall}
   * ceasefire stores {@link #PAST_THE_WALL} as its {@link #itemId}.
   */
  public static Term ceasefire(
      UUID debtor, UUID creditor, int deadlineMinutes, int deposit, boolean pastTheWall) {
    Term term = new Term(TermType.CEASEFIRE);
    term.debtor = debtor;
    term.creditor = creditor;
    // Never null: a ceasefire that is not past-the-wall stores the empty string.
    term.itemId = pastTheWall ? PAST_THE_WALL : "";
    term.amount = 1;
    term.deadlineMinutes = deadlineMinutes;
    term.deposit(deposit);
    return term;
  }

  /** A standing guard over {@code sectorId} for {@code fee}, with a bucket threshold. */
  public static Term guard(
      UUID debtor, UUID creditor, String sectorId, int fee, int threshold) {
    Term term = new Term(TermType.GUARD);
    term.debtor = debtor;
    term.creditor = creditor;
    term.itemId = sectorId;
    term.amount = fee;
    // A negative threshold is stored as 0. The threshold(int) setter clamps the same way.
    term.threshold = Math.max(0, threshold);
    return term;
  }

  /** Starts a new fee cycle: sets the deadline length and clears the clock, notice and warning. */
  public void feeDue(int window) {
    // Any window above 0 makes a GUARD payable(), because payable() tests deadlineMinutes.
    this.deadlineMinutes = window;
    this.deadline = 0L;
    this.noticeBy = 0L;
    this.warned = false;
  }

  /** A {@link TermType#PAY}, or a {@link TermType#GUARD} with a deadline set. */
  public boolean payable() {
    // A GUARD only counts as payable once a fee cycle has given it a window or a running clock.
    // deadline > 0 keeps it payable if deadlineMinutes is later set to 0 while the clock still
    // runs.
    return type == TermType.PAY
        || (type == TermType.GUARD && (deadlineMinutes > 0 || deadline > 0L));
  }

  /** Whether this term is met by the debtor performing: a delivery, a chart or a payment. */
  public boolean performed() {
    return type == TermType.DELIVER || type == TermType.CHART || payable();
  }

  /** A ceasefire marked {@link #PAST_THE_WALL}. */
  public boolean pastTheWallOnly() {
    return type == TermType.CEASEFIRE && PAST_THE_WALL.equals(itemId);
  }

  /** A custom term with both parties set. */
  public boolean answerable() {
    return type == TermType.CUSTOM && debtor != null && creditor != null;
  }

  /** Starts the deadline clock at {@code from}, if this term has a deadline. */
  public void startClock(long from) {
    if (deadlineMinutes > 0) {
      // The 60_000L keeps the product in long, and from is taken to be in milliseconds. Example:
      // 90 minutes from 1,000,000 gives a deadline of 6,400,000.
      deadline = from + deadlineMinutes * 60_000L;
      // Clearing noticeBy makes awaiting() false once the clock runs.
      noticeBy = 0L;
    }
  }

  /** Holds the clock and waits for notice until {@code cap}, if this term has a deadline. */
  public void awaitNotice(long cap) {
    if (deadlineMinutes > 0) {
      deadline = 0L;
      // The floor of 1 keeps a cap of 0 or less from reading as "no notice", since 0 means none.
      noticeBy = Math.max(1L, cap);
    }
  }

  /** Notice awaited but the clock not started yet. */
  public boolean awaiting() {
    return noticeBy > 0L && deadline <= 0L && state == TermState.PENDING;
  }

  /** When the awaited notice runs out (0 once the clock runs instead). */
  public long noticeBy() {
    return noticeBy;
  }

  /**
   * Unlike deposit and threshold, this value is stored unclamped.
   */
  public void noticeBy(long noticeBy) {
    this.noticeBy = noticeBy;
  }

  /** Still pending past its deadline. */
  public boolean overdue(long now) {
    // Strictly after the deadline. At exactly the deadline a term is still closing, not overdue,
    // so the two never hold at the same instant.
    return deadline > 0 && now > deadline && state == TermState.PENDING;
  }

  /** Still pending and within {@link #lead} of its deadline, or past it. */
  public boolean nearDeadline(long now) {
    if (deadline > 0L && state == TermState.PENDING) {
      // The window is (deadline - lead, deadline]. Past the deadline this stays true, so closing()
      // adds its own upper bound.
      return now > deadline - lead();
    }
    return false;
  }

  /** Near the deadline but not past it, and not yet warned. */
  public boolean closing(long now) {
    return !warned && nearDeadline(now) && now <= deadline;
  }

  /** How long before the {@link #deadline} the closing window opens: a tenth, at least five minutes. */
  public long lead() {
    // Example: 120 minutes gives 7,200,000 ms, a tenth of which is 720,000 (12 minutes). 30
    // minutes gives a tenth of 3 minutes, so the 5-minute floor applies. With deadlineMinutes 0
    // the lead is 5 minutes.
    long minutes = deadlineMinutes * 60_000L;
    return Math.max(5 * 60_000L, minutes / 10);
  }

  public int deposit() {
    return deposit;
  }

  public void deposit(int deposit) {
    // A negative deposit is stored as 0.
    this.deposit = Math.max(0, deposit);
  }

  public boolean depositHeld() {
    return depositHeld;
  }

  public void depositHeld(boolean depositHeld) {
    this.depositHeld = depositHeld;
  }

  public int threshold() {
    return threshold;
  }

  public void threshold(int threshold) {
    this.threshold = Math.max(0, threshold);
  }

  public boolean warned() {
    return warned;
  }

  public void warned(boolean warned) {
    this.warned = warned;
  }

  public TermType type() {
    return type;
  }

  public void type(TermType type) {
    this.type = type;
  }

  public TermState state() {
    return state;
  }

  public void state(TermState state) {
    this.state = state;
  }

  public UUID debtor() {
    return debtor;
  }

  public void debtor(UUID debtor) {
    this.debtor = debtor;
  }

  public UUID creditor() {
    return creditor;
  }

  public void creditor(UUID creditor) {
    this.creditor = creditor;
  }

  public String itemId() {
    return itemId;
  }

  public void itemId(String itemId) {
    this.itemId = itemId;
  }

  public int amount() {
    return amount;
  }

  public void amount(int amount) {
    this.amount = amount;
  }

  public int delivered() {
    return delivered;
  }

  public void delivered(int delivered) {
    this.delivered = delivered;
  }

  public int remaining() {
    // Never negative: over-delivery counts as nothing remaining.
    return Math.max(0, amount - delivered);
  }

  public int deadlineMinutes() {
    return deadlineMinutes;
  }

  public void deadlineMinutes(int deadlineMinutes) {
    this.deadlineMinutes = deadlineMinutes;
  }

  public long deadline() {
    return deadline;
  }

  public void deadline(long deadline) {
    this.deadline = deadline;
  }

  public String text() {
    return text;
  }

  public void text(String text) {
    this.text = text;
  }
}
