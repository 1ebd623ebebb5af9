/*
 * Holds one goal from a goals list: flags, ids, text and the server's completion percentage. Goals
 * sets readOrder and sorts by it together with order and isComplete.
 */
package com.gartavex.gartavex.data.goals;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class GoalTaskSummary {
	public final boolean completeTasksInOrder;
	public final int id;
	public final int order;
	public final String tagLine;
	public final String title;
	public final boolean isComplete;
	public final int percentComplete;

	/**
	 * Index in the source array, set by Goals.
	 */
	int readOrder;

	public GoalTaskSummary(JSONObject json)
	{
		// Missing flags read as false and missing numbers as 0.
		completeTasksInOrder = json.optBoolean("complete_tasks_in_order");
		id = json.optInt("id");
		order = json.optInt("order");
		tagLine = JSONUtils.getStringWithNull(json, "tagline");
		title = JSONUtils.getStringWithNull(json, "title");
		isComplete = json.optBoolean("is_complete");
		percentComplete = json.optInt("percentage_completed");
	}

	public GoalCompletionRecord getCompletion()
	{
		// The server percentage is put in the completed field, with 100 as the total field. For
		// example, 40 percent gives (40, 100).
		return new GoalCompletionRecord(percentComplete, 100);
	}

}
