/*
 * Wraps one benefits category from JSON as a Tab, exposing its "id" and "name" through getIdent
 * and getName so code working with the Tab interface can read them.
 */
package com.gartavex.gartavex.data.relocationbenefits;

import com.gartavex.gartavex.data.homesupport.Tab;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

@SuppressWarnings({"NullableProblems", "unused"})
public class BenefitsCategory implements Tab {
    public final int id;
    public final String name;

    public BenefitsCategory(JSONObject data) {
        this.id = data.optInt("id");
        this.name = JSONUtils.getStringWithNull(data, "name");
    }

    @Override
    public int getIdent() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
