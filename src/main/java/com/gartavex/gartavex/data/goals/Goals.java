/*
 * Reads the list of goal summaries from the data array and sorts them so incomplete goals come
 * first, then by order, then by position in the array.
 */
package com.gartavex.gartavex.data.goals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Goals {

	public final GoalTaskSummary[] goals;

	public Goals(JSONObject json)
	{
		JSONArray json_goals = json.optJSONArray("data");
		List<GoalTaskSummary> goals_list = new ArrayList<>();
		if (json_goals != null) {
			final int len = json_goals.length();
			for (int i = 0; i < len; i += 1) {
				JSONObject json_goal = json_goals.optJSONObject(i);
				if (json_goal == null) continue;
				GoalTaskSummary goal = new GoalTaskSummary(json_goal);
				goal.readOrder = i;
				goals_list.add(goal);
			}
		}
		goals = goals_list.toArray(new GoalTaskSummary[goals_list.size()]);

		// For example, a complete goal with order 0 sorts after an incomplete goal with order 5.
		Arrays.sort(goals, (o1, o2) -> {
			if (o1.isComplete && !o2.isComplete) {
				return 1;
			}
			else if (!o1.isComplete && o2.isComplete) {
				return -1;
			}
			if (o1.order < o2.order) return -1;
			if (o1.order > o2.order) return 1;
			if (o1.readOrder < o2.readOrder) return -1;
			return 1;
		});
	}

}
