/*
 * Caches one community object per integer ID in a shared instance, creating it on first lookup so
 * later calls with that ID get the same object; logout and token refresh go to every cached
 * community.
 */
package com.gartavex.gartavex.twilio.community;

import com.gartavex.gartavex.twilio.community.impl.CommunityImpl;

import java.util.HashMap;

public class Community {
    public static final Community shared = new Community();

    private HashMap<Integer,ICommunity> communities = new HashMap<>();

    public ICommunity getCommunity(int communityID) {
        ICommunity community = communities.get(communityID);
        if (community != null) { return community; }
        else {
            community = new CommunityImpl(communityID);
            communities.put(communityID, community);
            return community;
        }
    }

    public void logout() {
        for(ICommunity community : communities.values() ) {
            community.logout();
        }
        // Emptying the cache after logout means a later getCommunity builds a fresh instance
        // instead of returning a logged-out one.
        communities.clear();
    }

    public void updateAuthenticationToken() {
        for(ICommunity community : communities.values() ) {
            community.updateAuthenticationToken();
        }
    }
}
