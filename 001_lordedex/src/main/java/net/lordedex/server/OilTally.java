package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;

import net.lordedex.market.OilPrice;

/**
 * One good's running tally since the last turn of the week.
 */
public final class OilTally {
    /** Drums moved since the turn. */
    public long units;

    /** Coin across them. */
    public long value;

    /** Sales counted. */
    public int sales;

    /** Arm's-length lots behind the price. */
    public List<OilPrice.Lot> lots = new ArrayList<>();
}
