package net.lordedex.law;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One assize: a complaint by one player against another, and how it was decided.
 */
public final class Case {

    private long id;

    private UUID complainant;
    private String complainantName = "";
    private UUID accused;
    private String accusedName = "";

    /**
     * Every case starts on TRESPASS until a ground is set.
     */
    private Ground ground = Ground.TRESPASS;
    /** Evidence as offences, by id. */
    private final List<Long> offences = new ArrayList<>();
    /** Evidence as passages, by id. */
    private final List<Long> passages = new ArrayList<>();
    /** What the complainant claims. */
    private int claimed;

    private String subject = "";

    /** The term index for the case, or -1 when there is none. */
    private int termIndex = -1;
    /** What the accused pledged, in their own words. */
    private String promise = "";

    private int marks;
    private int priors;

    private long filedAt;
    /** When the hearing window closes. */
    private long hearingEndsAt;

    /**
     * New cases start FILED. The full constructor leaves the state, hearing window and all flags
     * at their defaults.
     */
    private CaseState state = CaseState.FILED;

    private final Map<UUID, Boolean> votes = new LinkedHashMap<>();
    /** Last-known names of the voters, for showing a panel. */
    private final Map<UUID, String> voterNames = new LinkedHashMap<>();

    // The sentence, as the judges set it.
    private int fine;
    private int banMinutes;
    private boolean permanentSought;

    // Exile is voted on separately.
    private final Map<UUID, Boolean> exileVotes = new LinkedHashMap<>();
    private boolean exiled;
    private boolean exileClosed;

    /** The judges summoned to the bench. */
    private final Set<UUID> summoned = new LinkedHashSet<>();

    /** The accused's account of themselves. */
    private String defence = "";
    private boolean defenceSaid;

    /** When the verdict was signed. Zero while still open. */
    private long decidedAt;

    /** When the accused was first shown the complaint. Zero until then. */
    private long reachedAt;

    /** Whether the accused let the window close in silence. */
    private boolean unanswered;

    /** Who withdrew from voting, and why. */
    private final Map<UUID, String> recused = new LinkedHashMap<>();

    /** Who has already been notified, by id. */
    private final Set<UUID> notified = new LinkedHashSet<>();

    /** What the exiled player answered, or "" where they gave no account. Never null on read. */
    private String exileAnswer = "";

    private boolean exileLifted;

    /** The id of the related mark, or {@code 0}. */
    private long markId;

    private String statement = "";
    private final List<String> deeds = new ArrayList<>();
    private boolean contested;
    private boolean byDefault;
    private boolean servedInWorld;
    private long playedAtService;
    private boolean panelMode;
    private long dormantSince;
    private long wokeAt;

    public Case() {}

    /**
     * Names are stored as given. The "" defaults apply only to the no-arg constructor.
     */
    public Case(long id, UUID complainant, String complainantName, UUID accused, String accusedName, long filedAt) {
        this.id = id;
        this.complainant = complainant;
        this.complainantName = complainantName;
        this.accused = accused;
        this.accusedName = accusedName;
        this.filedAt = filedAt;
    }

    // ------------------------------------------------------------------ //

    public long id() { return id; }
    public void id(long id) { this.id = id; }

    public UUID complainant() { return complainant; }
    public void complainant(UUID complainant) { this.complainant = complainant; }

    public String complainantName() { return complainantName; }
    public void complainantName(String complainantName) { this.complainantName = complainantName; }

    public UUID accused() { return accused; }
    public void accused(UUID accused) { this.accused = accused; }

    public String accusedName() { return accusedName; }
    public void accusedName(String accusedName) { this.accusedName = accusedName; }

    public Ground ground() { return ground; }
    public void ground(Ground ground) { this.ground = ground; }

    /**
     * These are the live lists. Evidence is added by mutating them, and there is no setter.
     */
    public List<Long> offences() { return offences; }
    public List<Long> passages() { return passages; }

    public int claimed() { return claimed; }
    public void claimed(int claimed) { this.claimed = claimed; }

    public String subject() { return subject; }
    public void subject(String subject) { this.subject = subject; }

    public int termIndex() { return termIndex; }
    public void termIndex(int termIndex) { this.termIndex = termIndex; }

    public String promise() { return promise; }
    public void promise(String promise) { this.promise = promise; }

    public int marks() { return marks; }
    public void marks(int marks) { this.marks = marks; }

    public int priors() { return priors; }
    public void priors(int priors) { this.priors = priors; }

    public long filedAt() { return filedAt; }
    public void filedAt(long filedAt) { this.filedAt = filedAt; }

    public long hearingEndsAt() { return hearingEndsAt; }
    public void hearingEndsAt(long hearingEndsAt) { this.hearingEndsAt = hearingEndsAt; }

    public long decidedAt() { return decidedAt; }
    public void decidedAt(long decidedAt) { this.decidedAt = decidedAt; }

    /** When the case counts on the record from: the verdict if there is one, else the filing. */
    public long recordFrom() { return decidedAt > 0 ? decidedAt : filedAt; }

    public CaseState state() { return state; }
    public void state(CaseState state) { this.state = state; }

    /**
     * The live maps. In a vote, true means guilty, as votesFor counts it.
     */
    public Map<UUID, Boolean> votes() { return votes; }
    public Map<UUID, String> voterNames() { return voterNames; }

    public int fine() { return fine; }
    public void fine(int fine) { this.fine = fine; }

    public int banMinutes() { return banMinutes; }
    public void banMinutes(int banMinutes) { this.banMinutes = banMinutes; }

    public boolean permanentSought() { return permanentSought; }
    public void permanentSought(boolean permanentSought) { this.permanentSought = permanentSought; }

    public String defence() { return defence; }
    public void defence(String defence) { this.defence = defence; }

    public boolean defenceSaid() { return defenceSaid; }
    public void defenceSaid(boolean defenceSaid) { this.defenceSaid = defenceSaid; }

    /**
     * Exile votes are separate from the verdict votes and are never counted by votesFor or
     * votesAgainst.
     */
    public Map<UUID, Boolean> exileVotes() { return exileVotes; }
    public boolean exileClosed() { return exileClosed; }
    public void exileClosed(boolean exileClosed) { this.exileClosed = exileClosed; }

    /**
     * The live set. BenchRecord counts a summoned judge with no vote as missed once the case is
     * decided.
     */
    public Set<UUID> summoned() { return summoned; }

    public boolean exiled() { return exiled; }

    public long reachedAt() { return reachedAt; }
    public void reachedAt(long reachedAt) { this.reachedAt = reachedAt; }

    public boolean unanswered() { return unanswered; }
    public void unanswered(boolean unanswered) { this.unanswered = unanswered; }

    public Map<UUID, String> recused() { return recused; }

    public Set<UUID> notified() { return notified; }

    /**
     * A null field reads as "". The setter below also stores null as "".
     */
    public String exileAnswer() { return exileAnswer == null ? "" : exileAnswer; }
    public void exileAnswer(String exileAnswer) { this.exileAnswer = exileAnswer == null ? "" : exileAnswer; }

    public boolean exileLifted() { return exileLifted; }

    public long markId() { return markId; }
    public void markId(long markId) { this.markId = markId; }

    /**
     * Null is read and written as "", like exileAnswer.
     */
    public String statement() { return statement == null ? "" : statement; }
    public void statement(String statement) { this.statement = statement == null ? "" : statement; }

    public List<String> deeds() { return deeds; }

    public boolean contested() { return contested; }
    public void contested(boolean contested) { this.contested = contested; }

    public boolean byDefault() { return byDefault; }
    public void byDefault(boolean byDefault) { this.byDefault = byDefault; }

    public boolean servedInWorld() { return servedInWorld; }
    public void servedInWorld(boolean servedInWorld) { this.servedInWorld = servedInWorld; }

    public long playedAtService() { return playedAtService; }
    public void playedAtService(long playedAtService) { this.playedAtService = playedAtService; }

    public boolean panelMode() { return panelMode; }
    public void panelMode(boolean panelMode) { this.panelMode = panelMode; }

    public long dormantSince() { return dormantSince; }
    public void dormantSince(long dormantSince) { this.dormantSince = dormantSince; }

    public long wokeAt() { return wokeAt; }
    public void wokeAt(long wokeAt) { this.wokeAt = wokeAt; }

    public void exileLifted(boolean exileLifted) { this.exileLifted = exileLifted; }
    public void exiled(boolean exiled) { this.exiled = exiled; }

    /** Votes in favour of exile. */
    public int exileFor() {
        int count = 0;
        // Each value is unboxed, so a null value in exileVotes throws here.
        for (final boolean vote : exileVotes.values()) if (vote) count++;
        return count;
    }

    public boolean open() {
        // Only FILED and VOTING are open. DORMANT is pending but not open.
        return this.state == CaseState.FILED || this.state == CaseState.VOTING;
    }

    /**
     * Where the case's clock runs from: the later of filing and waking from dormancy.
     */
    public long clockFrom() {
        // For example, filed at 1000 and woken at 5000 gives 5000. An unset wokeAt of 0 never
        // beats a positive filing time.
        return Math.max(this.filedAt, this.wokeAt);
    }

    public boolean pending() {
        // Pending adds DORMANT to open. Finished states are neither.
        return this.open() || this.state == CaseState.DORMANT;
    }

    /** Counted among the given judges only; a judge who did not vote counts nowhere. */
    public int votesFor(Collection<UUID> panel) { return counted(panel, true); }

    public int votesAgainst(Collection<UUID> panel) { return counted(panel, false); }

    private int counted(Collection<UUID> panel, boolean guilty) {
        int n = 0;
        for (final UUID judge : panel) {
            final Boolean vote = votes.get(judge);
            // Judges outside the panel are ignored, and a judge listed twice in the panel is
            // counted twice. For example, panel {A, B, C} with votes A=true, B=false and C absent
            // gives votesFor 1 and votesAgainst 1.
            if (vote != null && vote == guilty) n++;
        }
        return n;
    }

    /** Derived from {@link #marks} and {@link #priors} when the ground is tariffed. */
    public Tariff.Sentence sentence() {
        // An untariffed ground always gets the zero sentence, whatever marks and priors hold.
        return this.ground.tariffed()
            ? Tariff.of(this.marks, this.priors)
            : Tariff.of(0, 0);
    }
}
