/*
 * Parses the "data" array of a JSON response into an array of Step records, each holding an id, a
 * title and a url.
 */
package com.gartavex.gartavex.data.nextsteps;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NextSteps {

    public final Step[] steps;

    public NextSteps(JSONObject jsonObject) {
        ArrayList<NextSteps.Step> stepsArrayList = new ArrayList<>();
        JSONArray stepsArray = jsonObject.optJSONArray("data");
        if (stepsArray != null) {
            int numSteps = stepsArray.length();
            for (int i = 0; i < numSteps; i++) {
                JSONObject stepObject = stepsArray.optJSONObject(i);
                // Non-object entries are skipped, so steps can be shorter than the JSON array and
                // holds no null elements; a missing array gives an empty one.
                if(stepObject != null) {
                    stepsArrayList.add(new NextSteps.Step(stepObject));
                }
            }
        }
        steps = stepsArrayList.toArray(new NextSteps.Step[stepsArrayList.size()]);
    }

    public static class Step {

        public final int id;

        public final String title;

        public final String url;

        /**
         * Private, so steps are only created by the NextSteps constructor.
         */
        private Step(JSONObject jsonObject) {
            id = jsonObject.optInt("id");
            title = JSONUtils.getStringWithNull(jsonObject, "title");
            url = JSONUtils.getStringWithNull(jsonObject, "url");
        }
    }
}
