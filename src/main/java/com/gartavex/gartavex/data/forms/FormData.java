package com.gartavex.gartavex.data.forms;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A form's contents, read from the "data" object of a response: its sections of fields, in order,
 * and the answers already given. Without "data" both lists are empty.
 */
public class FormData {
    private ArrayList<FormSection> sections;
    private ArrayList<FormAnswer> answers;

    public FormData(JSONObject json) {
        sections = new ArrayList<>();
        answers = new ArrayList<>();

        JSONObject data = json.optJSONObject("data");
        // Both lists already exist, so this early return still leaves them empty, not null.
        if (data == null)
            return;

        JSONArray sectionsArray = data.optJSONArray("sections");
        if (sectionsArray != null) {
            int len = sectionsArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = sectionsArray.optJSONObject(i);
                // Sections keep the server's order; entries that are not objects are skipped.
                if (o != null)
                    sections.add(new FormSection(o));
            }
        }

        // Answers are read apart from sections and tie to fields only by form_field_id.
        JSONArray answersArray = data.optJSONArray("answers");
        if (answersArray != null) {
            int len = answersArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = answersArray.optJSONObject(i);
                if (o != null)
                    answers.add(new FormAnswer(o));
            }
        }
    }

    public ArrayList<FormSection> getSections() {
        return sections;
    }

    public ArrayList<FormAnswer> getAnswers() {
        return answers;
    }
}
