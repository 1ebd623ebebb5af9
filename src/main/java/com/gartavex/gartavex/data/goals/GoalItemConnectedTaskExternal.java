/*
 * An external connected task that, unlike its parent, gives a help record when the link type and a
 * non-empty URL are present.
 */
package com.gartavex.gartavex.data.goals;

import org.json.JSONObject;

public class GoalItemConnectedTaskExternal extends GoalItemConnected {

	public GoalItemConnectedTaskExternal(JSONObject json)
	{
		super(json);
	}

	@Override
	public GoalHelpRecord getHelpRecord()
	{
		if (helpLinkType == null || helpLinkURL == null || helpLinkURL.isEmpty())
		{
			return null;
		}

		return new GoalHelpRecord(helpLinkType, helpLinkURL);
	}


}
