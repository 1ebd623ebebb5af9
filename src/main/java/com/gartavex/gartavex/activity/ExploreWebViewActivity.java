/*
 * Adds a favorite toggle to the web view screen for one map item, identified by mapIdent, layerID
 * and tagID from the intent extras. The view model owns the favorite state as an Integer of bit
 * flags. Its LiveData drives the button's liked and recommended looks. A tap on the button asks
 * the model to flip the state, and the button changes only when the model publishes the new value.
 */
package com.gartavex.gartavex.activity;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.gartavex.gartavex.ViewModels.ExploreFavoritesViewModel;

/**
 * This activity is an extension of WebViewActivity to show the favorites button
 */
public class ExploreWebViewActivity extends WebViewActivity {
    private ExploreFavoritesViewModel favoriteModel;
    private int mapIdent;
    private String layerID;
    private int tagID;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();

        // required parameters
        mapIdent = b.getInt("mapIdent");
        layerID = b.getString("layerID");
        tagID = b.getInt("tagID");


        favoriteModel = new ViewModelProvider(this).get(ExploreFavoritesViewModel.class);
        addFailureObserver(favoriteModel);

        // show the favorite button
        favoriteButton.setVisibility(View.VISIBLE);

        // set favorite information
        favoriteModel.setMapInfo(mapIdent, layerID, tagID);
        favoriteModel.getFavoriteLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                setFavoriteState(integer);
            }
        });
        // Applies any value the model already holds right away, so the button is correct during
        // onCreate; a null value is ignored until the first change arrives.
        setFavoriteState(favoriteModel.getFavoriteLiveData().getValue());


    }

    @Override
    protected void doToggleFavorite() {
        // toggle the favorite state
        favoriteModel.flipFavoriteState();
    }

    /**
     * Bit 0 marks a favorite and bit 1 marks recommended. For example, 3 sets both, 2 shows
     * recommended but not liked, and 0 clears both.
     */
    private void setFavoriteState(Integer value) {
        if (value == null) return;

        boolean isFavorite = (value & 0x01) != 0;
        boolean isRecommended = (value & 0x02) != 0;

        favoriteButton.setLiked(isFavorite);
        favoriteButton.setRecommended(isRecommended);


    }
}
