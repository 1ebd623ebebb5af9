/*
 * Holds one typed onboarding answer: `load` reads it out of a JSON document by a dotted key path,
 * `getJSONValue` turns it back into JSON form, and `toString` renders it for display. The value is
 * an untyped Object whose expected class depends on the type: dates are GregorianDate or Date,
 * datetimes Date, and multienums a Collection of strings. Anything else is stored as the raw JSON
 * value. The dirty flag is only stored and exposed here; it changes only through `setDirty`.
 */
package com.gartavex.gartavex.models.onboarding;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.onboarding.OnboardingVariable;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnboardingVariableInstance {
    private Object value;
    private OnboardingVariable.Type type;
    private boolean dirty = false;

    public OnboardingVariableInstance(OnboardingVariable.Type type) {
        this.type = type;
        this.value = null;
    }

    public OnboardingVariableInstance(Object value, OnboardingVariable.Type type) {
        this.type = type;
        this.value = value;
    }

    /**
     * Walks the path one dot-separated segment at a time. For "a.b[2].c" the segments are "a",
     * "b[2]" and "c", and "b[2]" takes element 2 of array "b". The walk gives null when a key is
     * missing, a segment meets a non-object, a "[" has no "]", or the named array is absent. Only
     * the first index in a segment is read, so "b[1][2]" acts as "b[1]". A non-numeric index such
     * as "b[x]" makes `parseInt` throw.
     */
    @SuppressWarnings("unchecked")
    public void load(JSONObject content, String path) {
        String[] keyPath = path.split("\\.");
        Object item = content;
        for (String key : keyPath) {
            if (item == null) {
                break;
            }
            if (item instanceof JSONObject) {
                JSONObject jsonItem = (JSONObject) item;
                int ind = key.indexOf('[');
                if (ind == -1) {
                    item = jsonItem.opt(key);
                    continue;
                }
                String jsonKey = key.substring(0, ind);
                String key2 = key.substring(ind + 1);
                ind = key2.indexOf(']');
                if (ind != -1) {
                    int index = Integer.parseInt(key2.substring(0, ind));
                    JSONArray array = jsonItem.optJSONArray(jsonKey);
                    if (array != null) {
                        item = array.opt(index);
                        continue;
                    }
                }
            }
            item = null;
            break;
        }
        // Dates and datetimes must arrive as ISO strings, and multienums as arrays. Any other
        // shape leaves the value null instead of storing a mismatched object.
        if (type == OnboardingVariable.Type.date) {
            if (item instanceof String) {
                value = DateTimeUtils.parseISODate((String) item);
            } else {
                value = null;
            }
        } else if (type == OnboardingVariable.Type.datetime) {
            if (item instanceof String) {
                value = DateTimeUtils.parseISODateTime((String) item);
            } else {
                value = null;
            }
        } else if (type == OnboardingVariable.Type.multienum) {
            if (item instanceof JSONArray) {
                // A LinkedHashSet keeps the array order and drops repeats, so ["a","b","a"]
                // becomes {a, b}.
                Set<String> values = new LinkedHashSet<>();
                JSONArray array = (JSONArray) item;
                for (int i = 0, len = array.length(); i < len; i++) {
                    String str = array.optString(i);
                    if (str != null) {
                        values.add(str);
                    }
                }
                value = values;
            } else {
                value = null;
            }
        } else {
            value = item;
        }
    }

    /**
     * Reverses `load`. A null value gives null for every type. A date accepts either a
     * GregorianDate or a Date. A datetime held as a GregorianDate goes through `midnight(0)`
     * before formatting. A multienum always yields a JSONArray, which is empty if the value is not
     * a Collection.
     */
    public Object getJSONValue() {
        if (value == null) {
            return null;
        }
        if (type == OnboardingVariable.Type.date) {
            if (value instanceof GregorianDate) {
                return DateTimeUtils.formatISODate((GregorianDate) value);
            }
            if (value instanceof Date) {
                return DateTimeUtils.formatISODate(new GregorianDate((Date) value));
            }
            return null;
        }
        if (type == OnboardingVariable.Type.datetime) {
            if (value instanceof Date) {
                return DateTimeUtils.formatISODateTime((Date) value);
            }
            if (value instanceof GregorianDate) {
                return DateTimeUtils.formatISODateTime(((GregorianDate) value).midnight(0));
            }
            return null;
        }
        if (type == OnboardingVariable.Type.multienum) {
            JSONArray array = new JSONArray();
            if (value instanceof Collection) {
                for (Object item : (Collection) value) {
                    array.put(item);
                }
            }
            return array;
        }
        return value;
    }

    public Object getValue() {
        return value;
    }
    public OnboardingVariable.Type getType() {
        return type;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setValue(Object value) {
        this.value = value;
    }
    public void setDirty(boolean value) {
        this.dirty = value;
    }

    /**
     * A null value, or a value whose class does not match the type, renders as an empty string.
     * Integers are truncated by `intValue`, so 3.7 shows as "3". Multienums are joined with ", ",
     * so {a, b} shows as "a, b". Locations show as "(latitude, longitude)".
     */
    @NonNull
    @Override
    public String toString() {
        if (value == null) {
            return "";
        }
        boolean isFirst;
        StringBuilder sb;
        switch (type) {
            case string:
            case enumeration:
            case city:
                if (value instanceof String) {
                    return (String) value;
                }
                break;
            case integer:
                if (value instanceof Number) {
                    return Integer.toString(((Number) value).intValue());
                }
                break;
            case real:
                if (value instanceof Number) {
                    return Double.toString(((Number) value).doubleValue());
                }
                break;
            case bool:
                if (value instanceof Boolean) {
                    return ((boolean) (Boolean) value) ? "true" : "false";
                }
                break;
            case multienum:
                if (value instanceof Collection) {
                    sb = new StringBuilder();
                    isFirst = true;

                    for (Object o : (Collection) value) {
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            sb.append(", ");
                        }
                        sb.append(o);
                    }
                    return sb.toString();
                }
                break;
            case date:
                if (value instanceof GregorianDate) {
                    return DateFormatter.shared.formatShortDate((GregorianDate) value);
                }
                if (value instanceof Date) {
                    return DateFormatter.shared.formatShortDate((Date) value);
                }
                break;
            case datetime:
                if (value instanceof Date) {
                    return DateFormatter.shared.formatShortDateTime((Date) value);
                }
                break;
            case location:
                if (value instanceof GSPosition) {
                    GSPosition pos = (GSPosition) value;
                    return "(" + pos.getLatitude() + ", " + pos.getLongitude() + ")";
                }
                break;
        }
        return "";
    }
}
