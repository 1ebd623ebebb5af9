/*
 * Collects pending favorite and unfavorite changes for one work order's map marker tags and later
 * sends them to the server one at a time. saveState first fetches the work order for its map ID.
 * saveTagState then walks the pending tags by index, and each request's callback moves on to the
 * next tag whether it succeeded or failed. After the last tag, the class posts favorite-updated
 * and map-updated notifications.
 */
package com.gartavex.gartavex.utils;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.components.explore.FavoriteMarkerTag;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	Updates the server with accumulated "favorite" data upon request
 */
public class FavoriteAPI
{
	public FavoriteAPI(int workOrderID, Object sender)
	{
		this.workOrderID = workOrderID;
		this.updated = new HashMap<Integer, FavoriteMarkerTag>();
		// sender must be non-null. Its shortened class name is added as on_screen to every
		// analytics event.
		this.onScreen = AnalyticsUtil.truncatePath(sender.getClass().getName());  // Used for analytics
	}

	/**
	 *	indicate that this tag needs to be flagged "favorite" or not
	 *
	 *	This will not take effect until saveState() is called
	 */
	public void setFavorite(final FavoriteMarkerTag tag, final boolean newState)
	{
		JSONObject tagProperties = tag.getTagData().getProperties();
		final boolean isAlreadyFavorite = tagProperties.optBoolean("is_liked");

		// Entries are keyed by marker tag ID. A later call for the same tag replaces the entry,
		// and asking for the state the tag already has drops it.
		if( isAlreadyFavorite == newState ) {
			updated.remove( tag.getMarkerTagID() );
		} else {
			updated.put( tag.getMarkerTagID(), tag);
		}
	}

	/**
	 *	Invoke Favorite API to ensure all data is sent to the server.
	 */
	public void saveState()
	{
		Collection<FavoriteMarkerTag> changedTagList = updated.values();

		// With nothing pending, no request is made and no notification is posted.
		if (changedTagList.isEmpty()) {
			return;
		}

		final FavoriteMarkerTag[] taglist = changedTagList.toArray(
				new FavoriteMarkerTag[changedTagList.size()] );

		ProfileStore.shared.getWorkOrder(
				workOrderID, false, new Callback<WorkOrderDetail>() {
					@Override
					public void success(WorkOrderDetail object) {

						// The endpoint in saveTagState needs mapID, so the walk starts only here.
						// On failure, nothing is sent.
						mapID = object.getMap().getId();
						saveTagState(taglist, 0);
					}

					@Override
					public void failure(NetworkError error) {
						return;
					}
				}
		);
	}

	private void analyticsTrack(String event, Properties properties) {
		Analytics analytics = MainApplication.getAnalytics();

		if (analytics != null) {
			properties.put("on_screen", onScreen);
			analytics.track(event, properties);
		}
	}

	/**
	 * Requests run strictly in sequence, because the next index is processed from the previous
	 * response's callback. Tags without json_layer_id are skipped without a request.
	 */
	private void saveTagState(final FavoriteMarkerTag[] tags, int i)
	{
		if (i >= tags.length){
			sendChangeNotification();
			return;
		}

		FavoriteMarkerTag tag = tags[i];
		JSONObject properties = tag.getTagData().getProperties();
		int id = properties.optInt("data_content_record_id", 0);
		int tagId = properties.optInt("id");

		// Fall back to "id" when there is no "data_content_record_id"
		if (id == 0) {
			id = tagId;
		}

		boolean isOldFavorite = properties.optBoolean("is_liked");
		// The target state is the inverse of the stored is_liked value. setFavorite keeps only
		// tags whose requested state differs, so this matches that request.
		boolean mustFavorite = ! isOldFavorite;
		String layerId = JSONUtils.getStringWithNull( properties, "json_layer_id" );

		if( layerId == null ) {
			// Continue
			saveTagState(tags, i + 1);
			return;
		}

		// Do un/favorite here.
		// Record the analytics.
		String title;
		if (!isOldFavorite) {
			// About to favorite it.
			title = "Favoriting Map Marker on Favorites View";
		} else {
			// About to unfavorite it.
			title = "Unfavoriting Map Marker on Favorites View";
		}

		Properties props = tag.getAnalytics();
		props.put("is_liked", mustFavorite);
		analyticsTrack(title, props);

		JSONObject parameters = new JSONObject();

		try {
			parameters.put("id", id);
			parameters.put("is_liked", mustFavorite);
		} catch (JSONException exc) {
		}

		// For example, work order 12, map "m" and layer "L" give
		// "work-orders/12/map/m/layers/L/favorite-annotation".
		String endpoint = "work-orders/" + workOrderID + "/map/" + mapID + "/layers/" + layerId + "/favorite-annotation";

		Network.shared.request(
				"PUT", endpoint, true, parameters, new Network.Callback() {
					@Override
					public void success(int statusCode, Object object) {
						saveTagState(tags, i + 1);
					}

					@Override
					public void failure(NetworkError error) {
						saveTagState(tags, i + 1);
					}
				}
		);
	}

	private void sendChangeNotification()
	{
		NotificationCenter notificationCenter = NotificationCenter.shared;
		notificationCenter.postNotification(
				"NOTIFICATION_FAVORITEUPDATED", this
		);
		notificationCenter.postNotification(
				"NOTIFICATION_MAPUPDATED", this
		);
	}

	private String mapID;
	private int workOrderID;
	private String onScreen;

	/**
	 * Holds the pending tags by marker tag ID. saveState does not clear it.
	 */
	private HashMap<Integer, FavoriteMarkerTag> updated;
}
