package com.gartavex.gartavex.data.gallery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A gallery read from the "data" object of a response; getMedia() is null when "data" or its
 * "media" array is missing.
 */
public class Gallery {
    private ArrayList<GalleryMedia> media;

    public Gallery(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        if (data == null)
            return;

        JSONArray array = data.optJSONArray("media");
        if (array == null)
            return;

        // Created only once "media" is an array, so an empty array gives an empty list while a
        // missing one leaves null; callers must handle both.
        media = new ArrayList<>();
        int len = array.length();
        for (int i = 0; i < len; i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null)
                media.add(new GalleryMedia(o));
        }
    }

    public ArrayList<GalleryMedia> getMedia() {
        return media;
    }
}
