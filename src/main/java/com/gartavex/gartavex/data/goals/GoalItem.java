/*
 * Reads one goal entry from JSON: its order, id, field type, optional icon, and typed item data
 * that GoalItemData.create picks from the field type.
 */
package com.gartavex.gartavex.data.goals;

import com.gartavex.gartavex.data.FontAwesomeIcon;

import org.json.JSONObject;

public class GoalItem {

	public final int order;
	public final int id;
	public final String fieldType;
	public final FontAwesomeIcon icon;
	public final GoalItemData item;

	/**
	 * Index in the source items array, set by GoalSection.
	 */
	int readOrder;

	public GoalItem(JSONObject json)
	{
		order = json.optInt("order");
		id = json.optInt("id");
		fieldType = json.optString("field_type");
		JSONObject json_icon = json.optJSONObject("icon");
		if (json_icon == null) {
			icon = null;
		} else {
			icon = new FontAwesomeIcon(json_icon);
		}
		item = GoalItemData.create(fieldType, json.optJSONObject("item"));
	}

	public boolean isComplete()
	{
		if (item == null) return false;

		GoalCompletionRecord rtn = item.getCompletion();
		// Items with no completion record, such as statements, count as complete; otherwise
		// completed must reach total.
		if (rtn == null) return true;
		return rtn.completed >= rtn.total;
	}

}
