/*
 * Pairs a help link type with its URL for one item.
 */
package com.gartavex.gartavex.data.goals;

public class GoalHelpRecord {
	public final String type;
	public final String url;

	public GoalHelpRecord(String type, String url) {
		this.type = type;
		this.url = url;
	}
}
