/*
 * Parses a single comparison test on an onboarding variable. It holds the variable name, an
 * operator string mapped onto Condition, and the raw value to compare against. Nothing in this
 * class evaluates the test; it only keeps the parsed parts.
 */
package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class OnboardingVariableTest {

    /**
     * Operators a test can use. The JSON "isempty" maps to isnull, the six symbols "<=", "<",
     * "==", "!=", ">=" and ">" map to le through gt, and anything else maps to err.
     */
    public enum Condition {
        isnull,
        le,
        lt,
        eq,
        ne,
        ge,
        gt,
        err
    }

    private String variable;
    private Condition condition;
    private Object value;

    public OnboardingVariableTest(JSONObject test) {
        variable = JSONUtils.getStringWithNull(test, "variable", "");

        // Matching is exact, so "=" or " == " with spaces fall through to err.
        String cond = JSONUtils.getStringWithNull(test, "condition", "");

        if (cond.contentEquals("isempty")) {
            this.condition = Condition.isnull;
        }
        else if (cond.contentEquals("<=")) {
            this.condition = Condition.le;
        }
        else if (cond.contentEquals("<")) {
            this.condition = Condition.lt;
        }
        else if (cond.contentEquals("==")) {
            this.condition = Condition.eq;
        }
        else if (cond.contentEquals("!=")) {
            this.condition = Condition.ne;
        }
        else if (cond.contentEquals(">=")) {
            this.condition = Condition.ge;
        }
        else if (cond.contentEquals(">")) {
            this.condition = Condition.gt;
        }
        else {
            this.condition = Condition.err;
        }

        // Raw comparison operand, null when "value" is absent; its type is not checked against the
        // condition.
        value = test.opt("value");
    }

    public String getVariable() {
        return variable;
    }

    public Condition getCondition() {
        return condition;
    }

    public Object getValue() {
        return value;
    }
}
