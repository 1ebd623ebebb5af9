/*
 * A conditional holding one or more variable tests, an all flag, and two branches parsed
 * recursively, so nested tests form a tree of conditionals. getVariables gathers the names used
 * anywhere in that tree.
 */
package com.gartavex.gartavex.data.onboarding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnboardingConditionalTest extends OnboardingConditional {

    private boolean all;

    private List<OnboardingVariableTest> tests;

    private OnboardingConditional trueValue;

    private OnboardingConditional falseValue;

    public boolean isAll() {
        return all;
    }

    public List<OnboardingVariableTest> getTests() {
        return tests;
    }

    public OnboardingConditional getTrueValue() {
        return trueValue;
    }

    public OnboardingConditional getFalseValue() {
        return falseValue;
    }

    public OnboardingConditionalTest(JSONObject jsonObject) {
        // optBoolean gives false when "all" is absent.
        all = jsonObject.optBoolean("all");

        tests = new ArrayList<>();

        // A single "test" object takes precedence, and the "tests" array is read only when it is
        // missing; non-object entries in that array are skipped. With neither key the list is
        // empty.
        JSONObject summaryTest = jsonObject.optJSONObject("test");
        if (null != summaryTest) {
            tests.add(new OnboardingVariableTest(summaryTest));
        } else {
            JSONArray jsonTests = jsonObject.optJSONArray("tests");
            if (null != jsonTests) {
                int len = jsonTests.length();
                for (int i = 0; i < len; i++) {
                    JSONObject o = jsonTests.optJSONObject(i);
                    if (null != o) {
                        tests.add(new OnboardingVariableTest(o));
                    }
                }
            }
        }

        // Each branch goes through parse, so a missing "true" or "false" key becomes an error
        // conditional rather than null.
        trueValue = OnboardingConditional.parse(jsonObject.opt("true"));
        falseValue = OnboardingConditional.parse(jsonObject.opt("false"));
    }

    @Override
    public Set<String> getVariables() {
        Set<String> variableNames = new HashSet<>();
        if (null != trueValue) {
            variableNames.addAll(trueValue.getVariables());
        }
        if (null != falseValue) {
            variableNames.addAll(falseValue.getVariables());
        }
        // Union of both branches and this level's test variables; duplicates collapse in the set.
        for (OnboardingVariableTest test : tests) {
            String v = test.getVariable();
            variableNames.add(v);
        }
        return variableNames;
    }
}
