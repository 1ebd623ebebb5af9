/*
 * Describes one variable of the onboarding flow. It carries a key, a display name and a value
 * type, plus numeric, length and date bounds, an optional list of allowed choices, a default
 * value, and three strings called source, path and sink. Four constructors build it from a type
 * and optional bounds or choices, and they fill every unset field with the same fallbacks. The
 * JSON constructor maps the server's type strings onto Type and reads each bound with those same
 * fallbacks when a key is absent. No setters exist, so a built instance only exposes its fields
 * through getters.
 */
package com.gartavex.gartavex.data.onboarding;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnboardingVariable {

    /**
     * Value kinds a variable can hold. The JSON constructor maps wire strings onto these, with
     * both "string" and "text" becoming string, "float" becoming real and "citizenship" becoming
     * country. Any unrecognised string becomes err.
     */
    public enum Type {
        string,
        integer,
        real,
        bool,
        enumeration,
        multienum,
        date,
        datetime,
        location,
        city,
        country,
        err
    }

    private String name;
    private String readableName;
    private Type valueType;

    /**
     * Numeric bounds. Constructors without explicit limits set them to Double.MIN_VALUE and
     * Double.MAX_VALUE.
     */
    private double minValue;
    private double maxValue;

    /**
     * Length bounds, 0 and Integer.MAX_VALUE unless JSON supplies min_length or max_length.
     */
    private int minLength;
    private int maxLength;

    /**
     * Date bounds as plain ints, -365 and 365 by default in every constructor. This class does not
     * fix their unit.
     */
    private int minDate;
    private int maxDate;

    /**
     * Allowed choices. It stays null unless the list constructor or a JSON "enum" array provides
     * them.
     */
    private List<String> enumerator;

    /**
     * Raw default from JSON "default", of whatever JSON type it was, and null from every other
     * constructor.
     */
    private Object defaultValue;

    private String source;
    private String path;
    private String sink;

    /**
     * The name doubles as the readable name.
     */
    public OnboardingVariable(String name, Type type) {
        this.name = name;
        this.readableName = name;

        valueType = type;

        minValue = Double.MIN_VALUE;
        maxValue = Double.MAX_VALUE;

        minLength = 0;
        maxLength = Integer.MAX_VALUE;

        minDate = -365;
        maxDate = 365;

        enumerator = null;

        defaultValue = null;

        source = null;
        path = null;
        sink = null;
    }

    public OnboardingVariable(String name, String readableName, Type type) {
        this.name = name;
        this.readableName = readableName;

        valueType = type;

        minValue = Double.MIN_VALUE;
        maxValue = Double.MAX_VALUE;

        minLength = 0;
        maxLength = Integer.MAX_VALUE;

        minDate = -365;
        maxDate = 365;

        enumerator = null;

        defaultValue = null;

        source = null;
        path = null;
        sink = null;
    }

    /**
     * The type is always enumeration here. The caller's list reference is stored as given, not
     * copied, so later edits to that list show through getEnumerator.
     */
    public OnboardingVariable(String name, String readableName, List<String> enumerator) {
        this.name = name;
        this.readableName = readableName;

        valueType = Type.enumeration;

        minValue = Double.MIN_VALUE;
        maxValue = Double.MAX_VALUE;

        minLength = 0;
        maxLength = Integer.MAX_VALUE;

        minDate = -365;
        maxDate = 365;

        this.enumerator = enumerator;

        defaultValue = null;

        source = null;
        path = null;
        sink = null;
    }

    /**
     * min and max go straight into minValue and maxValue, and all other bounds keep their
     * defaults.
     */
    public OnboardingVariable(String name, String readableName, Type type, double min, double max) {
        this.name = name;
        this.readableName = readableName;

        valueType = type;

        minValue = min;
        maxValue = max;

        minLength = 0;
        maxLength = Integer.MAX_VALUE;

        minDate = -365;
        maxDate = 365;

        enumerator = null;

        defaultValue = null;

        source = null;
        path = null;
        sink = null;
    }

    public OnboardingVariable(JSONObject var) {
        name = JSONUtils.getStringWithNull(var, "name", "");
        // optString returns name when "readable_name" is absent, so both names match in that case.
        readableName = var.optString("readable_name", name);

        // A missing "value_type" gives "". That matches no branch below and ends as err, as does
        // any casing difference such as "Integer".
        String type = var.optString("value_type", "");

        if (type.contentEquals("string")) {
            valueType = Type.string;
        }
        else if (type.contentEquals("text")) {
            valueType = Type.string;
        }
        else if (type.contentEquals("integer")) {
            valueType = Type.integer;
        }
        else if (type.contentEquals("float")) {
            valueType = Type.real;
        }
        else if (type.contentEquals("boolean")) {
            valueType = Type.bool;
        }
        else if (type.contentEquals("enum")) {
            valueType = Type.enumeration;
        }
        else if (type.contentEquals("multi")) {
            valueType = Type.multienum;
        }
        else if (type.contentEquals("date")) {
            valueType = Type.date;
        }
        else if (type.contentEquals("datetime")) {
            valueType = Type.datetime;
        }
        else if (type.contentEquals("location")) {
            valueType = Type.location;
        }
        else if (type.contentEquals("city")) {
            valueType = Type.city;
        }
        else if (type.contentEquals("citizenship")) {
            valueType = Type.country;
        }
        else {
            valueType = Type.err;
        }

        // optDouble and optInt return the given fallback when the key is absent or not numeric,
        // which keeps these defaults identical to the other constructors.
        minValue = var.optDouble("min_value", Double.MIN_VALUE);
        maxValue = var.optDouble("max_value", Double.MAX_VALUE);

        minLength = var.optInt("min_length", 0);
        maxLength = var.optInt("max_length", Integer.MAX_VALUE);

        minDate = var.optInt("min_date", -365);
        maxDate = var.optInt("max_date", 365);

        // An "enum" key that is absent or not an array leaves enumerator null. An empty array
        // yields an empty list, so null and empty mean different things.
        JSONArray arr = var.optJSONArray("enum");

        if (arr != null) {
            enumerator = new ArrayList<>();

            int len = arr.length();

            for (int i = 0; i < len; ++i) {
                String str = arr.optString(i);

                if (str != null) {
                    enumerator.add(str);
                }
            }
        }
        else {
            enumerator = null;
        }

        // opt returns the stored value as is, or null when "default" is absent.
        defaultValue = var.opt("default");

        // Unlike name, these three are read without a fallback argument.
        source = JSONUtils.getStringWithNull(var, "source");
        path = JSONUtils.getStringWithNull(var, "path");
        sink = JSONUtils.getStringWithNull(var, "sink");
    }

    public String getName() {
        return name;
    }

    public String getReadableName() {
        return readableName;
    }

    public Type getValueType() {
        return valueType;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getMinDate() {
        return minDate;
    }

    public int getMaxDate() {
        return maxDate;
    }

    public List<String> getEnumerator() {
        return enumerator;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getSource() {
        return source;
    }

    public String getPath() {
        return path;
    }

    public String getSink() {
        return sink;
    }
}
