/*
 * Base type for an item's typed payload: it holds the kind, id and enabled flag, declares the
 * queries each kind answers, and picks the concrete class from the field type in create.
 */
package com.gartavex.gartavex.data.goals;

import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public abstract class GoalItemData {

	public enum Type {
		STATEMENT,
		ACKNOWLEDGED_TASK,
		CONNECTED_TASK,
		BOOKING_TASK,
		FORMFIELD_TASK,
		UNDEFINED
	}

	public enum DueDateStatus {
		UNDEFINED,
		SUCCESS,
		UPCOMING,
		DUETODAY,
		PASTDUE
	}

	public final Type goalType;
	public final int id;
	public final boolean enabled;

	protected GoalItemData(Type goalType, JSONObject json)
	{
		this.goalType = goalType;
		id = json.optInt("id");
		// A missing enabled key reads as false.
		enabled = json.optBoolean("enabled", false);
	}

	public abstract String getText();

	public abstract String getSubtext();

	public abstract int getWorkOrderTaskID();

	public abstract GoalCTARecord getCTARecord();

	public abstract GoalCompletionRecord getCompletion();

	public abstract boolean isCanceled();

	public abstract boolean hasDueDate();

	public abstract DueDateStatus dueDateStatus();

	public abstract GregorianDate getDueDate();

	public abstract GoalHelpRecord getHelpRecord();

	/**
	 * The field type is matched ignoring case; a field type that matches none of the names gives
	 * GoalItemUndefined rather than null.
	 */
	static GoalItemData create(String fieldType, JSONObject json)
	{
		if (fieldType.equalsIgnoreCase("statement")) {
			return new GoalItemStatement(json);
		}
		else if (fieldType.equalsIgnoreCase("connected-task")) {
			// A connected-task is split further by its connection value, compared exactly:
			// App\WorkOrder gives a form-field item, App\Booking a booking, and any other value,
			// including none, a plain connected task.
			String connection = JSONUtils.getStringWithNull(json, "connection");
			if ("App\\WorkOrder".equals(connection)) {
				return new GoalItemFillField(json);
			}
			else if ("App\\Booking".equals(connection)) {
				return new GoalItemBooking(json);
			}
			return new GoalItemConnected(json);
		}
		else if (fieldType.equalsIgnoreCase("acknowledged-task")) {
			return new GoalItemAcknowledged(json);
		}
		else if (fieldType.equalsIgnoreCase("connected-task-internal")) {
			return new GoalItemConnectedTaskInternal(json);
		}
		else if (fieldType.equalsIgnoreCase("connected-task-external")) {
			return new GoalItemConnectedTaskExternal(json);
		}

		return new GoalItemUndefined(json);
	}

}
