/*
 * Holds a completed amount and a total, which callers compare or sum to judge progress.
 */
package com.gartavex.gartavex.data.goals;

public class GoalCompletionRecord {

	public final float completed;
	public final float total;

	public GoalCompletionRecord(float completed, float total)
	{
		this.completed = completed;
		this.total = total;
	}
}
