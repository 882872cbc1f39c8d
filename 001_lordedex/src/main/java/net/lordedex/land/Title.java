package net.lordedex.land;

import java.util.UUID;

/** One chunk's holding in a dimension. */
public final class Title {
    private String dimension = "";
    private int chunkX;
    private int chunkZ;
    /** A change stamp kept in memory only; not serialized. */
    private transient long changedAt;
    /** Null when the chunk has no owner. */
    private UUID owner;
    private String ownerName = "";
    private long claimedAt;
    private int debt;
    private long lastTaxedAt;
    /** The asking price; the chunk is for sale only if this is above zero and it is not pledged. */
    private int salePrice;
    /** What the chunk is pledged to; empty when not pledged. */
    private String pledgedTo = "";
    private boolean homestead;
    private boolean way;
    /** The toll for passing over the chunk. */
    private int toll;
    /** The name of the parcel this chunk belongs to; empty when unnamed. */
    private String parcel = "";
    /** When arrears began; 0 while there are none. */
    private long arrearsSince;
    /** Online seconds counted during the arrears. */
    private long arrearsOnline;
    /** When the chunk fell derelict, or 0 if it has not. */
    private long derelictAt;
    /** When the chunk may be seized. */
    private long seizableAt;
    /** When a sale settles. */
    private long settlesAt;
    /** The previous holder, and until when they keep admission. */
    private UUID formerHolder;
    private long formerUntil;
    /** The toll before the last change. */
    private int tollBefore;
    /** When the toll last changed. */
    private long tollSince;

    public Title() {
    }

    public Title(String dimension, int chunkX, int chunkZ, UUID owner, String ownerName, long claimedAt) {
        this.dimension = dimension;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.owner = owner;
        this.ownerName = ownerName;
        this.claimedAt = claimedAt;
        // Taxing starts counting from the moment of the claim.
        this.lastTaxedAt = claimedAt;
    }

    /**
     * Example: dimension "d", chunk (2, -3) gives "d;2;-3".
     */
    public static String key(String dimension, int chunkX, int chunkZ) {
        return dimension + ";" + chunkX + ";" + chunkZ;
    }

    public long changedAt() {
        return changedAt;
    }

    public void changedAt(long changedAt) {
        this.changedAt = changedAt;
    }

    public String key() {
        return key(dimension, chunkX, chunkZ);
    }

    public String dimension() {
        return dimension;
    }

    public void dimension(String dimension) {
        this.dimension = dimension;
    }

    public int chunkX() {
        return chunkX;
    }

    public void chunkX(int chunkX) {
        this.chunkX = chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public void chunkZ(int chunkZ) {
        this.chunkZ = chunkZ;
    }

    public UUID owner() {
        return owner;
    }

    public void owner(UUID owner) {
        this.owner = owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public void ownerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public long claimedAt() {
        return claimedAt;
    }

    public void claimedAt(long claimedAt) {
        this.claimedAt = claimedAt;
    }

    public int debt() {
        return debt;
    }

    public void debt(int debt) {
        // Negative debt is stored as 0; the other numeric setters clamp the same way.
        this.debt = Math.max(0, debt);
    }

    public long lastTaxedAt() {
        return lastTaxedAt;
    }

    public void lastTaxedAt(long lastTaxedAt) {
        this.lastTaxedAt = lastTaxedAt;
    }

    public int salePrice() {
        return salePrice;
    }

    public void salePrice(int salePrice) {
        this.salePrice = Math.max(0, salePrice);
    }

    public boolean forSale() {
        // A pledged chunk is never for sale, whatever its price.
        return salePrice > 0 && !pledged();
    }

    public boolean homestead() {
        return homestead;
    }

    public void homestead(boolean homestead) {
        this.homestead = homestead;
    }

    public boolean way() {
        return way;
    }

    public void way(boolean way) {
        this.way = way;
    }

    public int toll() {
        return toll;
    }

    public void toll(int toll) {
        this.toll = Math.max(0, toll);
    }

    public String parcel() {
        return parcel;
    }

    public void parcel(String parcel) {
        // Null is stored as empty, which Parcels treats as unnamed.
        this.parcel = parcel == null ? "" : parcel;
    }

    public String pledgedTo() {
        return pledgedTo;
    }

    public void pledgedTo(String money) {
        this.pledgedTo = money == null ? "" : money;
    }

    public boolean pledged() {
        return pledgedTo != null && !pledgedTo.isEmpty();
    }

    public boolean derelict() {
        // Derelict state lives only in derelictAt; clearArrears resets it.
        return derelictAt > 0;
    }

    public long arrearsSince() {
        return arrearsSince;
    }

    public void arrearsSince(long t) {
        // A value of 0 means no arrears, so Tenure.fallsDerelict will not fire.
        this.arrearsSince = Math.max(0, t);
    }

    public long arrearsOnline() {
        return arrearsOnline;
    }

    public void arrearsOnline(long seconds) {
        this.arrearsOnline = Math.max(0, seconds);
    }

    public long derelictAt() {
        return derelictAt;
    }

    public void derelictAt(long t) {
        this.derelictAt = Math.max(0, t);
    }

    public long seizableAt() {
        return seizableAt;
    }

    public void seizableAt(long t) {
        this.seizableAt = Math.max(0, t);
    }

    public long settlesAt() {
        return settlesAt;
    }

    public void settlesAt(long t) {
        this.settlesAt = Math.max(0, t);
    }

    public UUID formerHolder() {
        return formerHolder;
    }

    public void formerHolder(UUID formerHolder) {
        this.formerHolder = formerHolder;
    }

    public long formerUntil() {
        return formerUntil;
    }

    public void formerUntil(long t) {
        this.formerUntil = Math.max(0, t);
    }

    public int tollBefore() {
        return tollBefore;
    }

    public long tollSince() {
        return tollSince;
    }

    /** Set a toll, remembering the one it replaced if the toll actually changed. */
    public void retoll(int next, long now) {
        int fee = Math.max(0, next);
        // Setting the same toll again keeps the earlier tollBefore and tollSince. Only retoll
        // records them; toll(int) changes the toll without doing so, so fareFor sees no change.
        if (fee == toll) return;
        // Example: toll 5, then retoll(8, t) leaves tollBefore 5, tollSince t and toll 8.
        this.tollBefore = toll;
        this.tollSince = now;
        this.toll = fee;
    }

    /** Clears the arrears, derelict and seizable times. */
    public void clearArrears() {
        // Debt is left as it is and must be cleared separately.
        this.arrearsSince = 0;
        this.arrearsOnline = 0;
        this.derelictAt = 0;
        this.seizableAt = 0;
    }

    public int blockX() {
        // Block coordinate of the chunk's west edge, e.g. chunk -1 gives -16.
        return chunkX << 4;
    }

    public int blockZ() {
        return chunkZ << 4;
    }
}
