/*
 * Tracks one map feature's favorite flags as an integer in favoriteLiveData, where bit 0 is the
 * on/off favorite state. setMapInfo must run first: it picks the map model and seeds the value
 * from that model. setFavoriteState and flipFavoriteState then write through the model and update
 * the LiveData only when the model reports that the feature was found.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.models.explore.ExploreMapModel;
import com.gartavex.gartavex.models.explore.ExploreMapModelFactory;

public class ExploreFavoritesViewModel extends AbstractViewModel {

    private ExploreMapModel mapModel;
    private int mapID;
    private String layerID;
    private int tagID;

    public ExploreFavoritesViewModel() {
        super();
        favoriteLiveData.setValue(0);
    }

    public void setMapInfo(int mapID, String layerID, int tagID) {
        this.mapID = mapID;
        this.layerID = layerID;
        this.tagID = tagID;
        mapModel = ExploreMapModelFactory.shared.get(mapID);
        int favorite = mapModel.getFavoriteState(layerID, tagID);
        favoriteLiveData.setValue(favorite);
    }

    MutableLiveData<Integer> favoriteLiveData = new MutableLiveData<>();

    public void setFavoriteState(boolean isFavorite)
    {
        // Unboxes the current value, which the constructor seeds with 0, so it is not null unless
        // something sets it to null.
        int favorite = favoriteLiveData.getValue();
        boolean featureFound = mapModel.setFavorite(layerID, tagID, isFavorite);
        if(featureFound)
        {
            if(isFavorite) {
                favorite |= 1;
            }
            else {
                // Keeps bits 1 to 3 and clears bit 0; for example, 3 becomes 2.
                favorite &= 0x0E; // do not clear bit 1
            }
            favoriteLiveData.setValue(favorite);
        }
    }

    public void flipFavoriteState() {
        int favorite = favoriteLiveData.getValue();
        boolean isFavorite = (favorite & 1) != 0;
        setFavoriteState(!isFavorite);
    }

    public MutableLiveData<Integer> getFavoriteLiveData() {
        return favoriteLiveData;
    }

    @Override
    public void runNetworkRequest() {

    }
}
