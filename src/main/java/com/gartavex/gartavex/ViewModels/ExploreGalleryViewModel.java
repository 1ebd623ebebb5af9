/*
 * Loads a gallery document from a URL and publishes only the media entries whose isReady check
 * passes. setGalleryURL starts a request only when the URL differs from the stored one.
 * runNetworkRequest reuses the stored URL, so setGalleryURL must have run before it.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.gallery.Gallery;
import com.gartavex.gartavex.data.gallery.GalleryMedia;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExploreGalleryViewModel extends AbstractViewModel {

    private String galleryURL;
    private MutableLiveData<List<GalleryMedia>> galleryRecord;

    public ExploreGalleryViewModel() {
        super();
        galleryRecord = new MutableLiveData<>();
        galleryRecord.setValue(null);
    }

    public void setGalleryURL(String galleryURL) {
        if(galleryURL == null) { return; }
        // A null or repeated URL returns early, so binding the same gallery again does not fetch
        // it again.
        if(this.galleryURL != null && galleryURL.contentEquals(this.galleryURL)) { return; }
        this.galleryURL = galleryURL;
        runNetworkRequest();
    }

    @Override
    public void runNetworkRequest() {
        Network.shared.requestMapData(galleryURL, true, new Network.Callback() {
            @Override
            public void success(int status, Object json) {
                Gallery gallery = new Gallery((JSONObject) json);
                // The published list is empty, not null, when the gallery has no media, so a
                // finished load can be told apart from the initial null value.
                ArrayList<GalleryMedia> cleared = new ArrayList<>();
                if (gallery.getMedia() != null) {
                    for (GalleryMedia gm : gallery.getMedia()) {
                        if (gm.isReady()) {
                            cleared.add(gm);
                        }
                    }
                }
                galleryRecord.setValue(cleared);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public MutableLiveData<List<GalleryMedia>> getGalleryRecord() {
        return galleryRecord;
    }
}
