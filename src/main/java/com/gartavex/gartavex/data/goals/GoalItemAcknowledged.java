/*
 * An acknowledged task whose labels are Mark Complete and Mark Incomplete, and whose help record
 * is built only when a link type and a non-empty URL are both present.
 */
package com.gartavex.gartavex.data.goals;

import org.json.JSONObject;

public class GoalItemAcknowledged extends GoalItemAction {

	public GoalItemAcknowledged(JSONObject json)
	{
		super(Type.ACKNOWLEDGED_TASK, json);

	}

	@Override
	public GoalCTARecord getCTARecord()
	{
		return new GoalCTARecord("Mark Complete", "Mark Incomplete");
	}

	public GoalHelpRecord getHelpRecord()
	{
		if (helpLinkType == null || helpLinkURL == null || helpLinkURL.isEmpty())
		{
			return null;
		}

		return new GoalHelpRecord(helpLinkType, helpLinkURL);
	}


}
