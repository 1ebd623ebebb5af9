/*
 * Gives each conversation SID a stable small integer, used as its notification ID. Numbers start
 * at 1 in first-seen order and last for the life of the process.
 */
package com.gartavex.gartavex.firebase;

import java.util.HashMap;

public class TwilioChannelIDRegistry
{
    final public static TwilioChannelIDRegistry shared = new TwilioChannelIDRegistry();

    private HashMap<String, Integer>    map;
    private int                         identifier;

    public TwilioChannelIDRegistry() {
        super();
        identifier = 0;
        map = new HashMap<String, Integer>();
    }

    /**
     * A null SID gives 0. For example, SIDs A, B, A give 1, 2, 1.
     */
    public synchronized int generateIndex( String channelSID ) {
        int result = 0;

        if ( channelSID != null ) {
            Integer i = map.get(channelSID);
            if ( i == null ) {
                i = ++identifier;
                map.put(channelSID, i);
            }
            result = i;
        }

        return ( result );
    }

    /**
     * Only looks up, never assigns; an unseen SID gives -1.
     */
    public synchronized int findIndex( String channelSID ) {
        int result = -1;

        Integer i = map.get(channelSID);
        if ( i != null ) {
            result = i;
        }

        return ( result );
    }
}
