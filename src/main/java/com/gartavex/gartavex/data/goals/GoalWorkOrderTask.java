/*
 * Reads a work order task from JSON into fixed fields and a list of statuses; a null object gives
 * an id of 0, no statuses, no value or due date, and false flags.
 */
package com.gartavex.gartavex.data.goals;

import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoalWorkOrderTask {

	public final int id;
	public final int taskID;
	public final Status[] status;
	public final Object value;
	public final boolean isComplete;
	public final boolean isCanceled;
	public final String dueDateStatus;
	public final GregorianDate dueDate;

	public GoalWorkOrderTask(JSONObject json)
	{
		if (json == null) {
			id = 0;
			taskID = 0;
			status = new Status[0];
			value = null;
			isComplete = false;
			isCanceled = false;
			dueDate = null;
			dueDateStatus = null;
		} else {
			id = json.optInt("id");
			taskID = json.optInt("task_id");
			isComplete = json.optBoolean("is_complete");
			// Canceled whenever cancelled_at is present and not JSON null, whatever its value.
			isCanceled = !json.isNull("cancelled_at");
			// A JSON null must become Java null here, since opt would return JSONObject.NULL and
			// GoalItemAction.getCTARecord tests the value against null.
			if (json.isNull("value")) {
				value = null;
			} else {
				value = json.opt("value");
			}

			dueDateStatus = JSONUtils.getStringWithNull(json, "due_date_status");
			dueDate = DateTimeUtils.parseISODate(JSONUtils.getStringWithNull(json, "due_date"));

			List<Status> status_list = new ArrayList<>();
			JSONArray json_statuses = json.optJSONArray("statuses");
			if (json_statuses != null) {
				final int len = json_statuses.length();
				for (int i = 0; i < len; i += 1) {
					JSONObject json_status = json_statuses.optJSONObject(i);
					// Entries that are not objects are left out of the status array.
					if (json_status == null) continue;
					status_list.add(new Status(json_status));
				}
			}
			status = status_list.toArray(new Status[status_list.size()]);
		}
	}


	/**
	 * One status entry of the task, with its id, detail and status text.
	 */
	public static class Status {

		public final int id;
		public final String detail;
		public final String status;

		public Status(JSONObject json)
		{
			id = json.optInt("id");
			detail = JSONUtils.getStringWithNull(json, "detail");
			status = JSONUtils.getStringWithNull(json, "status");
		}
	}
}
