/*
 * Parses the inbox tab list from a JSON "data" array into Item objects, each with a title, handle,
 * optional icon and optional Filter that holds only a type string. Entries that are not objects
 * are skipped.
 */
package com.gartavex.gartavex.data.inbox;

import com.gartavex.gartavex.data.ColorIcon;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxTabData {

	public static class Item {

		public final ColorIcon		icon;
		public final String			title, handle;
		public final Filter			filter;

		/**
		 * icon and filter are null when their keys are missing or not objects; title and handle
		 * come from JSONUtils.getStringWithNull.
		 */
		public Item(JSONObject json){
			this.title		= JSONUtils.getStringWithNull(json,"title");
			this.handle		= JSONUtils.getStringWithNull(json,"handle");

			final JSONObject icon = json.optJSONObject("icon");
			if(icon != null) {
				this.icon = new ColorIcon(icon);
            } else {
				this.icon = null;
            }

			final JSONObject filter	= json.optJSONObject("filter");
			if(filter != null) {
				this.filter = new Filter(filter);
            } else {
				this.filter = null;
            }
		}

	}

	public static class Filter {

		public final String			type;

		public Filter(JSONObject json){
			this.type = JSONUtils.getStringWithNull(json,"type");
		}

	}

	public final Item[]				items;

	public InboxTabData(JSONObject json){
		final ArrayList<Item> itemList = new ArrayList<>();
		final JSONArray items = json.optJSONArray("data");

		if(items != null) {
            for (int i = 0, l = items.length(); i < l; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    itemList.add(new Item(item));
                }
            }
        }

		// Never null: a missing "data" array gives an empty items array.
		this.items = itemList.toArray(new Item[0]);
	}

}
