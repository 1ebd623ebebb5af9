package com.gartavex.gartavex.data.favorites;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user's favorites, grouped in sections read from the "data" array of a response.
 */
public class FavoriteList {
    private ArrayList<FavoriteSection> sections;

    public FavoriteList(JSONObject json) {
        sections = new ArrayList<>();
        // Without a "data" array there are no sections, and isEmpty() is then true.
        JSONArray array = json.optJSONArray("data");
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null)
                    sections.add(new FavoriteSection(o));
            }
        }
    }

    public ArrayList<FavoriteSection> getSections() {
        return sections;
    }

    /**
     * True when no section holds a card, so sections without cards do not count.
     */
    public boolean isEmpty() {
        // With no sections at all the loop never runs and the list counts as empty.
        for (FavoriteSection section : sections) {
            if (section.getData().length > 0)
                return false;
        }
        return true;
    }
}
