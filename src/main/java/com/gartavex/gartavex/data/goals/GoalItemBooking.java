/*
 * A booking task labelled Book Now; its help link URL is returned as the booking address, or null
 * when empty, and it has no help record.
 */
package com.gartavex.gartavex.data.goals;

import org.json.JSONObject;

public class GoalItemBooking extends GoalItemAction {

	public GoalItemBooking(JSONObject json)
	{
		super(Type.BOOKING_TASK, json);
	}

	@Override
	public GoalCTARecord getCTARecord()
	{
		return new GoalCTARecord("Book Now");
	}

	public String getBookingURI()
	{
		if (helpLinkURL != null && !helpLinkURL.isEmpty())
		{
			return helpLinkURL;
		}
		return null;
	}

	public GoalHelpRecord getHelpRecord()
	{
		return null;
	}

}
