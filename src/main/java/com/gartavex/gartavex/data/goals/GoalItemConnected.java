/*
 * A connected task with the base action behaviour and no help record.
 */
package com.gartavex.gartavex.data.goals;

import org.json.JSONObject;

public class GoalItemConnected extends GoalItemAction {

	public GoalItemConnected(JSONObject json)
	{
		super(Type.CONNECTED_TASK, json);
	}

	public GoalHelpRecord getHelpRecord()
	{
		return null;
	}

}
