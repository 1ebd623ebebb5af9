/*
 * Reads a work-order profile from a JSON object whose fields sit under "data". It collects the
 * available and the selected theme names into two lists and keeps an optional notes string. Both
 * lists always exist, possibly empty, while notes stays null whenever "data" is missing or not an
 * object.
 */
package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderProfile {

    private ArrayList<String> availableThemes;
    private ArrayList<String> selectedThemes;

    private String notes;

    /**
     * Both lists are created before "data" is inspected. As a result, the getters return empty
     * lists rather than null for input without "data".
     */
    public WorkOrderProfile(JSONObject input) {
        availableThemes = new ArrayList<>();
        selectedThemes = new ArrayList<>();

        JSONObject data = input.optJSONObject("data");

        if (data != null) {
            // A missing or non-array key is skipped. Each element goes through optString, so a
            // non-string element is stored in its string form.
            JSONArray avail = data.optJSONArray("available_themes");
            if (avail != null) {
                int count = avail.length();

                for (int i = 0; i < count; ++i) {
                    String theme = avail.optString(i);
                    if (theme != null) {
                        availableThemes.add(theme);
                    }
                }
            }

            JSONArray selected = data.optJSONArray("selected_themes");
            if (selected != null) {
                int count = selected.length();

                for (int i = 0; i < count; ++i) {
                    String theme = selected.optString(i);
                    if (theme != null) {
                        selectedThemes.add(theme);
                    }
                }
            }

            // notes is assigned only inside this branch.
            notes = JSONUtils.getStringWithNull(data, "notes");
        }
    }

    public String getNotes() {
        return notes;
    }

    /**
     * The getters return the live lists, so a caller that modifies them changes this profile.
     */
    public ArrayList<String> getSelectedThemes() {
        return selectedThemes;
    }

    public ArrayList<String> getAvailableThemes() {
        return availableThemes;
    }
}
