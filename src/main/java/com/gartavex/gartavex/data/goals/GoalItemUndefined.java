/*
 * Fallback for field types that create does not recognise: it shows a fixed placeholder text and
 * answers every task query with null, zero or false.
 */
package com.gartavex.gartavex.data.goals;

import com.gartavex.gartavex.utils.GregorianDate;

import org.json.JSONObject;

public class GoalItemUndefined extends GoalItemData {

	public GoalItemUndefined(JSONObject json)
	{
		super(Type.UNDEFINED, json);
	}

	@Override
	public String getText()
	{
		return "Unknown task item";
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
	 * Without a record the item counts as complete in GoalItem.isComplete and adds nothing to
	 * section totals.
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

	public boolean hasDueDate()
	{
		return false;
	}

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

	public GoalHelpRecord getHelpRecord()
	{
		return null;
	}

}
