package com.gartavex.gartavex.data.goals;

/**
 * Running totals used to measure progress; sections and tasks build theirs by summing the records
 * of their children.
 */
public class GoalCompletionRecord {

	public final float total;
	public final float complete;

	public GoalCompletionRecord(float total, float complete)
	{
		this.total = total;
		this.complete = complete;
	}
}
