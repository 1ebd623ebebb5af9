/*
 * Process-wide registry that lazily creates one TicketsImpl under key 0 and hands it out through
 * the shared instance. logout and updateAuthenticationToken forward the call to every stored
 * client. logout also empties the map, so the next getCommunity builds a fresh client.
 */
package com.gartavex.gartavex.twilio.tickets;

import com.gartavex.gartavex.twilio.tickets.impl.TicketsImpl;

import java.util.HashMap;

public class Tickets {
    public static final Tickets shared = new Tickets();

    private HashMap<Integer,ITickets> communities = new HashMap<>();

    public ITickets getCommunity() {
        ITickets t = communities.get(0);
        if (t != null) {
            return t;
        }
        communities.put(0, new TicketsImpl());
        return communities.get(0);
    }

    public void logout() {
        for (ITickets t : communities.values()) {
            t.logout();
        }
        communities.clear();
    }

    public void updateAuthenticationToken() {
        for (ITickets t : communities.values()) {
            t.updateAuthenticationToken();
        }
    }
}
