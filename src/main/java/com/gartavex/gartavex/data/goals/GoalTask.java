/*
 * Reads a full goal from the data object inside the JSON: its header fields, the server's
 * completion flag and percentage, and its sections sorted by order with source order for ties.
 * getCompletion sums each section's completed and total amounts, apart from the server percentage.
 */
package com.gartavex.gartavex.data.goals;

import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoalTask {

	public final int id;
	public final int order;
	public final String tagLine;
	public final String title;
	public final boolean isComplete;
	public final int percentComplete;
	public final GoalSection[] sections;

	public GoalTask(JSONObject json)
	{
		// Every field is read from this nested object, not from the top level of json.
		JSONObject data = json.optJSONObject("data");
		id = data.optInt("id");
		order = data.optInt("order");
		tagLine = JSONUtils.getStringWithNull(data, "tagline");
		title = JSONUtils.getStringWithNull(data, "title");
		isComplete = data.optBoolean("is_complete");
		percentComplete = data.optInt("percentage_completed");

		List<GoalSection> sections_list = new ArrayList<>();
		JSONArray json_sections = data.optJSONArray("sections");
		if (json_sections != null) {
			final int len = json_sections.length();
			for (int i = 0; i < len; i += 1) {
				JSONObject json_section = json_sections.optJSONObject(i);
				if (json_section == null) continue;
				GoalSection section = new GoalSection(json_section);
				section.readOrder = i;
				sections_list.add(section);
			}
		}
		sections = sections_list.toArray(new GoalSection[sections_list.size()]);
		// Same ordering as items: order first, then the index in the sections array; for example,
		// two order-0 sections read at indexes 0 and 2 keep that order.
		Arrays.sort(sections, (o1, o2) -> {
			if (o1.order < o2.order) return -1;
			if (o1.order > o2.order) return 1;
			if (o1.readOrder < o2.readOrder) return -1;
			return 1;
		});
	}

	public GoalCompletionRecord getCompletion()
	{
		float completed = 0;
		float total = 0;
		for (GoalSection section : sections)
		{
			GoalCompletionRecord rtn = section.getCompletion();
			// no completion record is assumed irrelevant!
			if (rtn == null)
			{
				continue;
			}
			// Sections add up item by item, so a section at (1, 2) and one at (0, 3) give (1, 5).
			total += rtn.total;
			completed += rtn.completed;
		}
		return new GoalCompletionRecord(completed, total);
	}
}
