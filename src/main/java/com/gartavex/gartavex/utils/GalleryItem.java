package com.gartavex.gartavex.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of a gallery: title, caption and image url, parcelable so a list of them can be passed
 * to GalleryActivity.
 */
public class GalleryItem implements Parcelable {

    private final String title;
    private final String caption;
    private final String url;

    public GalleryItem(String title, String caption, String url) {
        this.title = title;
        this.caption = caption;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getCaption() {
        return caption;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Implement the Parcelable interface
     */

    protected GalleryItem(Parcel in) {
        // Reads in the same order writeToParcel writes.
        title = in.readString();
        caption = in.readString();
        url = in.readString();
    }

    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel in) {
            return new GalleryItem(in);
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(caption);
        dest.writeString(url);
    }
}
