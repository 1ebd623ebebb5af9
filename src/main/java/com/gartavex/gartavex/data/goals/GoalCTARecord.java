/*
 * Holds the two call-to-action labels for an item; the one-argument constructor puts the same text
 * in both.
 */
package com.gartavex.gartavex.data.goals;

public class GoalCTARecord {
	public final String ctaComplete;
	public final String ctaIncomplete;

	public GoalCTARecord(String ctaComplete, String ctaIncomplete)
	{
		this.ctaComplete = ctaComplete;
		this.ctaIncomplete = ctaIncomplete;
	}

	public GoalCTARecord(String both)
	{
		this(both, both);
	}
}
