/*
 * A form-field task labelled Update Field, with no help record, whose field and differentiator ids
 * come from the property object inside params.
 */
package com.gartavex.gartavex.data.goals;

import org.json.JSONObject;

public class GoalItemFillField extends GoalItemAction {

	private final JSONObject props;

	public GoalItemFillField(JSONObject json) {
		super(Type.FORMFIELD_TASK, json);
		props = params != null ? params.optJSONObject("property") : null;
	}

	@Override
	public GoalCTARecord getCTARecord() {
		return new GoalCTARecord("Update Field");
	}

	public String getFieldID() {
		// Null when params or its property object is missing; a missing key inside property gives
		// an empty string.
		if (props == null) return null;
		return props.optString("field");
	}

	public String getDifferentiatorID() {
		if (props == null) return null;
		return props.optString("differentiator");
	}

	@Override
	public GoalHelpRecord getHelpRecord() {
		return null;
	}
}
