// Stand-in for Balm's Balm: the entry to Balm's cross-loader services; here only its events.
package net.blay09.mods.balm.api;

import net.blay09.mods.balm.api.event.BalmEvents;

public final class Balm {
    private Balm() {}

    private static final BalmEvents EVENTS = new BalmEvents();

    public static BalmEvents getEvents() { return EVENTS; }
}
