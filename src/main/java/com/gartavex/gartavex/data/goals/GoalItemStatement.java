/*
 * A plain text item with no work order task: it returns its text and gives null, zero or false for
 * every task query.
 */
package com.gartavex.gartavex.data.goals;

import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class GoalItemStatement extends GoalItemData {

	public final String text;

	public GoalItemStatement(JSONObject json)
	{
		super(GoalItemData.Type.STATEMENT, json);
		this.text = JSONUtils.getStringWithNull(json, "text");
	}

	@Override
	public String getText()
	{
		return text;
	}

	@Override
	public String getSubtext()
	{
		return null;
	}

	@Override
	public int getWorkOrderTaskID()
	{
		return 0;
	}

	@Override
	public GoalCTARecord getCTARecord()
	{
		return null;
	}

	/**
	 * A null record makes GoalItem.isComplete treat the statement as complete and makes section
	 * totals skip it.
	 */
	@Override
	public GoalCompletionRecord getCompletion()
	{
		return null;
	}

	@Override
	public boolean isCanceled()
	{
		return false;
	}

	@Override
	public boolean hasDueDate()
	{
		return false;
	}

	/**
	 * Returns null, not DueDateStatus.UNDEFINED.
	 */
	@Override
	public DueDateStatus dueDateStatus()
	{
		return null;
	}

	@Override
	public GregorianDate getDueDate()
	{
		return null;
	}

	@Override
	public GoalHelpRecord getHelpRecord()
	{
		return null;
	}

}
