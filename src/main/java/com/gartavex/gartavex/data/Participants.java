/*
 * Builds the participant list from a "data" array, skipping entries that are not objects. While
 * parsing it counts the active participants, those with no deletion time that are not muted. The
 * counts are fixed at construction and do not follow later changes to the list.
 */
package com.gartavex.gartavex.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Participants {

    private ArrayList<Participant> list;

    private int activeCount;    // participants that are neither deleted nor muted

    private int activeClientCount;


    public Participants(JSONObject json) {
        final JSONArray array = json.optJSONArray("data");

        list = new ArrayList<>();
        activeCount = 0;
        if (array != null) {
            for (int i = 0, len = array.length(); i < len; i++) {
                final JSONObject obj = array.optJSONObject(i);
                if (obj == null) continue;
                final Participant participant = new Participant(obj);
                list.add(participant);
                // A participant counts as active only if both checks pass: a muted participant
                // that was never deleted is left out.
                if (participant.getDeletedAt() == null && !participant.isMuted()) {
                    activeCount++;
                    if (!participant.isEmployee()) {
                        activeClientCount++; // active non-employee participants
                    }
                }
            }
            activeClientCount++;
        }
    }


    public ArrayList<Participant> getList() {
        return list;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public int getActiveClientCount() {
        return activeClientCount;
    }

}
