package net.lordedex.law;

import java.util.UUID;

/**
 * One brought-in renegade: which reaper took them, who was taken, when, and the term.
 */
public final class Catch {

    private UUID reaper;
    private UUID quarry;
    private long at;
    private long term;

    /**
     * Fields have no setters, so the no-arg constructor leaves both ids null and both times zero.
     */
    public Catch() {}

    public Catch(UUID reaper, UUID quarry, long at, long term) {
        this.reaper = reaper;
        this.quarry = quarry;
        this.at = at;
        this.term = term;
    }

    public UUID reaper() { return reaper; }
    public UUID quarry() { return quarry; }
    public long at() { return at; }
    public long term() { return term; }
}
