/*
 * One way to leave an onboarding page: a prompt, a display delay, an optional destination
 * conditional and a list of variable assignments. It is tagged with a Type telling whether it came
 * from a response entry or from a finish, timed finish or end object.
 */
package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnboardingResponse {
    private Type type;

    private String prompt;

    /**
     * Boxed, but never null after construction.
     */
    private Double delay;

    /**
     * null when the JSON has no destination key, whereas a present but unusable value parses to an
     * error conditional.
     */
    private OnboardingConditional destination;

    private OnboardingVariableAssign[] assignments;

    public Type getType() {
        return type;
    }

    public String getPrompt() {
        return prompt;
    }

    public Double getDelay() {
        return delay;
    }

    public OnboardingConditional getDestination() {
        return destination;
    }

    public OnboardingVariableAssign[] getAssignments() {
        return assignments;
    }

    public Set<String> getVariables() {
        Set<String> variableNames = new HashSet<>();
        if (null != destination) {
            variableNames.addAll(destination.getVariables());
        }

        // assignments is always a built array, possibly empty, so the loop needs no null check.
        for (OnboardingVariableAssign assign : assignments) {
            String v = assign.getVariable();
            variableNames.add(v);
        }

        return variableNames;
    }

    public enum Type {
        response,
        finish,
        timed,
        end,
    }

    public OnboardingResponse(OnboardingResponse.Type type, JSONObject jsonObject) {
        // A new Random per response, so each response without a delay key gets its own value.
        Random random = new Random();

        this.type = type;

        prompt = JSONUtils.getStringWithNull(jsonObject,"prompt");

        // nextDouble is in [0, 1), so a missing "delay" gives a value from 1.0 up to but not
        // including 2.0; a draw of 0.25, for example, gives 1.25.
        double delay = random.nextDouble() + 1.0;
        this.delay = jsonObject.optDouble("delay", delay);

        Object destinationObject = jsonObject.opt("destination");
        if (null != destinationObject) {
            destination = OnboardingConditional.parse(destinationObject);
        } else {
            destination = null;
        }

        ArrayList<OnboardingVariableAssign> assignmentArray = new ArrayList<>();
        // Non-object entries in "assignment" are skipped; a missing array leaves assignments
        // empty.
        JSONArray assignmentObjects = jsonObject.optJSONArray("assignment");
        if (null != assignmentObjects) {
            int len = assignmentObjects.length();
            for (int i = 0; i < len; i++) {
                JSONObject assignmentTestObject = assignmentObjects.optJSONObject(i);
                if (null != assignmentTestObject) {
                    assignmentArray.add(new OnboardingVariableAssign(assignmentTestObject));
                }
            }
        }
        assignments = assignmentArray.toArray(new OnboardingVariableAssign[assignmentArray.size()]);
    }
}
