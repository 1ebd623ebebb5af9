/*
 * Parses a response whose "data" array lists announcements into a fixed array in the same order. A
 * null response or a missing array gives an empty array, never null, and items that are not
 * objects are skipped.
 */
package com.gartavex.gartavex.data.announcements;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Announcements {
	private Announcement[] announcements;
	
	public Announcements(JSONObject json) {
		if (json == null) {
			announcements = new Announcement[0];
			return;
		}

		JSONArray dataJSON = json.optJSONArray("data");
		if (dataJSON == null) {
			announcements = new Announcement[0];
			return;
		}
		
		int n = dataJSON.length();
		ArrayList<Announcement> announcementList = new ArrayList<>();
		for (int i = 0; i < n; ++i) {
			JSONObject objectJSON = dataJSON.optJSONObject(i);
			if (objectJSON == null)
				continue;
			announcementList.add(new Announcement(objectJSON));
		}

		// Sized from the list rather than n, because skipped items make it shorter.
		announcements = announcementList.toArray(new Announcement[announcementList.size()]);
	}
	
	public Announcement[] getAnnouncements() { return announcements; }
}
