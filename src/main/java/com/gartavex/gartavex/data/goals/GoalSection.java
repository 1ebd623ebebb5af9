/*
 * Reads a section's order, id, title and items from JSON, then sorts the items by order, keeping
 * source order for ties, and sums their completion records.
 */
package com.gartavex.gartavex.data.goals;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoalSection {

	public final int order;
	public final int id;
	public final String title;
	public final GoalItem[] items;

	int readOrder;

	public GoalSection(JSONObject json)
	{
		order = json.optInt("order");
		id = json.optInt("id");
		title = JSONUtils.getStringWithNull(json, "title");

		List<GoalItem> items_list = new ArrayList<>();
		JSONArray json_items = json.optJSONArray("items");
		if (json_items != null) {
			final int len = json_items.length();
			for (int i = 0; i < len; i += 1) {
				JSONObject json_item = json_items.optJSONObject(i);
				// Non-object entries are skipped, but readOrder still takes the index from the
				// source array, so ties keep their original order.
				if (json_item == null) continue;
				GoalItem item = new GoalItem(json_item);
				item.readOrder = i;
				items_list.add(item);
			}
		}
		items = items_list.toArray(new GoalItem[items_list.size()]);
		// Sorts by order, then by readOrder; for example, orders 2, 1, 1 read at indexes 0, 1, 2
		// come out as indexes 1, 2, 0.
		Arrays.sort(items, (o1, o2) -> {
			if (o1.order < o2.order) return -1;
			if (o1.order > o2.order) return 1;
			if (o1.readOrder < o2.readOrder) return -1;
			return 1;
		});
	}

	/**
	 * Items without a record are skipped. For example, two actions with one done give completed 1 and
	 * total 2 in this record's fields.
	 */
	public GoalCompletionRecord getCompletion()
	{
		float completed = 0;
		float total = 0;
		for (GoalItem item : items)
		{
			GoalCompletionRecord rtn = item.item.getCompletion();
			// no completion record is assumed irrelevant!
			if (rtn == null)
			{
				continue;
			}
			// Each record's fields are added as they are, so a section with no records gives (0,
			// 0).
			total += rtn.total;
			completed += rtn.completed;
		}
		return new GoalCompletionRecord(completed, total);
	}

}
