/*
 * Shared base for items tied to a work order task: it reads the item's text and help link fields,
 * wraps the nested work_order_task object in a GoalWorkOrderTask, and answers completion, cancel
 * and due-date questions from that task. Subclasses may override the call-to-action text and must
 * supply the help record.
 */
package com.gartavex.gartavex.data.goals;

import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public abstract class GoalItemAction extends GoalItemData {

	public final String helpLinkType;
	public final String helpLinkURL;
	public final String statement;
	public final String title;
	public final String type;
	public final String valueType;
	public final GoalWorkOrderTask workOrderTask;
	public final JSONObject params;


	protected GoalItemAction(Type goalType, JSONObject json) {
		super(goalType, json);

		helpLinkType = JSONUtils.getStringWithNull(json, "help_link_type");
		helpLinkURL = JSONUtils.getStringWithNull(json, "help_link_url");
		statement = JSONUtils.getStringWithNull(json, "statement");
		title = JSONUtils.getStringWithNull(json, "title");
		type = JSONUtils.getStringWithNull(json, "type");
		valueType = JSONUtils.getStringWithNull(json, "value_type");
		// A missing work_order_task still yields a GoalWorkOrderTask with empty defaults, so the
		// getters below need no null checks.
		workOrderTask = new GoalWorkOrderTask(json.optJSONObject("work_order_task"));
		params = json.optJSONObject("params");
	}

	public String getText()
	{
		return title;
	}

	public String getSubtext()
	{
		return statement;
	}

	public int getWorkOrderTaskID()
	{
		return workOrderTask.id;
	}

	/**
	 * Builds a label from the task's stored value: string values are shown as is, date values are
	 * shown as a short date if they parse and raw if not, and any other or missing value type
	 * gives null.
	 */
	public GoalCTARecord getCTARecord()
	{
		Object valueObject = workOrderTask.value;
		if (valueObject == null)
		{
			return null;
		}

		GoalCTARecord rtn = null;

		if (valueType != null) {
			if (valueType.equalsIgnoreCase("string")) {
				rtn = new GoalCTARecord(valueObject.toString());
			} else if (valueType.equalsIgnoreCase("date")) {
				GregorianDate date = DateTimeUtils.parseISODate(valueObject.toString());
				if (date != null) {
					rtn = new GoalCTARecord(DateFormatter.shared.formatShortDate(date));
				} else {
					rtn = new GoalCTARecord(valueObject.toString());
				}
			}
		}
		return rtn;
	}

	public GoalCompletionRecord getCompletion()
	{
		// Completion is all or nothing: a finished task gives (1, 1) and an unfinished one gives
		// (0, 1).
		float completed = 0;
		if (workOrderTask.isComplete)
		{
			completed = 1;
		}
		return new GoalCompletionRecord(completed, 1);
	}

	public boolean isCanceled()
	{
		return workOrderTask.isCanceled;
	}

	public boolean hasDueDate()
	{
		return workOrderTask.dueDate != null;
	}

	public DueDateStatus dueDateStatus()
	{
		// Server status strings map to the enum; an absent or unknown string gives UNDEFINED.
		if ("success".equals(workOrderTask.dueDateStatus)) {
			return DueDateStatus.SUCCESS;
		}
		else if ("upcoming".equals(workOrderTask.dueDateStatus)) {
			return DueDateStatus.UPCOMING;
		}
		else if ("due-today".equals(workOrderTask.dueDateStatus)) {
			return DueDateStatus.DUETODAY;
		}
		else if ("past-due".equals(workOrderTask.dueDateStatus)) {
			return DueDateStatus.PASTDUE;
		}
		return DueDateStatus.UNDEFINED;
	}

	public GregorianDate getDueDate()
	{
		return workOrderTask.dueDate;
	}

}
