/*
 * Wraps two map-data requests. City autocomplete returns pairs of name and place ID, and a
 * place-ID lookup returns that place's position. The place ID of a Result is the input that locate
 * takes. Both methods report network errors through the callback's failure method.
 */
package com.gartavex.gartavex.network;

import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.URLParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CitySearch {
	private CitySearch() {
	}

	public static final CitySearch shared = new CitySearch();

	public void search(String str, final Callback<List<Result>> callback) {
		// An empty query makes no request and reports success with null, not with an empty list.
		if (str.length() == 0) {
			callback.success(null);
			return;
		}
		String url = "place/autocomplete?input=" + URLParser.urlEncode(str) + "&type=(cities)";
		Network.shared.requestMapData("GET", url, true, new Network.Callback() {
			@Override
			public void success(int code, Object data) {
				JSONObject object = (JSONObject) data;
				ArrayList<Result> results = new ArrayList<>();
				// A missing data array yields an empty list, and entries that are not objects are
				// skipped.
				JSONArray array = object.optJSONArray("data");
				if (array != null) {
					int size = array.length();
					for (int i = 0; i < size; ++i) {
						JSONObject obj = array.optJSONObject(i);
						if (obj == null)
							continue;
						results.add(new Result(obj));
					}
				}
				callback.success(results);
			}

			@Override
			public void failure(NetworkError error) {
				callback.failure(error);
			}
		});
	}

	public void locate(String placeID, final Callback<GSPosition> callback) {
		String url = "place/details?place_id=" + URLParser.urlEncode(placeID);
		Network.shared.requestMapData("GET", url, true, new Network.Callback() {
			@Override
			public void success(int code, Object data) {
				JSONObject object = (JSONObject) data;
				JSONObject geometry = object.optJSONObject("geometry");
				if (geometry != null) {
					// Coordinates come in longitude, latitude order, so index 1 is the latitude. A
					// missing entry reads as 0: for example, [12.5] gives lat 0 and lon 12.5.
					JSONArray coordinates = geometry.optJSONArray("coordinates");
					if (coordinates != null) {
						double lat = coordinates.optDouble(1, 0);
						double lon = coordinates.optDouble(0, 0);
						GSPosition position = new GSPosition(lat, lon);
						callback.success(position);
						return;
					}
				}
				// A response with no geometry or no coordinates reports success with null rather
				// than failure.
				callback.success(null);
			}

			@Override
			public void failure(NetworkError error) {
				callback.failure(error);
			}
		});
	}

	public static class Result {
		private String name;
		private String placeID;

		private Result(JSONObject data) {
			name = JSONUtils.getStringWithNull(data, "description");
			placeID = JSONUtils.getStringWithNull(data, "place_id");
		}

		public String getName() {
			return name;
		}

		public String getPlaceID() {
			return placeID;
		}
	}
}
