/*
 * Shows the user's favorite providers as cards and, when the list is empty, a panel whose button
 * opens the services page. A fragment-scoped view model supplies the favorites list and user
 * profile through LiveData, and each change re-fills the card data source or the profile button's
 * initials. Tapping a card calls openCard on the data source, which calls openProviderCard, which
 * starts a ResultDispatch for the currently loaded work order. The resultDispatch field is shared
 * state: while it is non-null, further card taps and profile taps are ignored, and it is cleared
 * by the dispatch's done callback or released in onDestroy.
 */
package com.gartavex.gartavex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.FavoriteViewModel;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.activity.ClientProfileActivity;
import com.gartavex.gartavex.components.homepage.impl.ResultDispatch;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.favorites.FavoriteList;
import com.gartavex.gartavex.data.homesupport.Result;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.datasource.FavoritesDataSource;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.TimeService2;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.ComplexLayoutView;
import com.gartavex.gartavex.view.StartCardView;
import com.gartavex.gartavex.view.SwipeToRefresh;
import com.gartavex.gartavex.view.buttons.RoundTextButton;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.segment.analytics.Properties;

public class FavoritesFragment extends BaseFragment {
    private RoundTextButton         profileButton;
    private ComplexLayoutView       providerCardsView;
    private FavoriteViewModel       model;
    private float                   density;
    private FavoritesDataSource     dataSource;
    private ViewGroup               noFavorites;
    private SubmitButton            done;
    private SwipeToRefresh          swipeToRefresh;
    /**
     * Non-null while a card dispatch is in progress; only the done callback or onDestroy sets it
     * back to null.
     */
    private ResultDispatch          resultDispatch;


    public FavoritesFragment() {
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_favorites, null);
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        profileButton = view.findViewById(R.id.profileButton);
        providerCardsView = view.findViewById(R.id.providerCards);
        swipeToRefresh = view.findViewById(R.id.swipeToRefresh);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                /* Refresh the favorites */
                model.refreshFavorites();

                /* Stop the refresh indicator after a quarter second */
                TimeService2.shared.delay(250L, () -> swipeToRefresh.setRefreshing(false));
            }
        });

        // The section and row are ignored, and the card view is cast to StartCardView, so the
        // cards this data source produces must be of that type.
        dataSource = new FavoritesDataSource() {
            @Override
            protected void openCard(View cardView, int section, int row, DataResult card) {
                openProviderCard(card, (StartCardView) cardView);
            }
        };
        providerCardsView.setDataSource(dataSource);

        noFavorites = view.findViewById(R.id.noFavorites);
        done = view.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Open Services Page");
                URLDispatcher.shared.openURL("gartavex://services", (BaseActivity) getActivity());
            }
        });

        // Stays hidden until a non-null list arrives, so the empty-state panel does not flash
        // before loading finishes.
        noFavorites.setVisibility(View.GONE);

        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only clients can open their profile, and not while a card dispatch is still
                // running.
                if(! ProfileStore.shared.isClient()) {
                    return;
                }
                if(resultDispatch != null) {
                    return;
                }
                analyticsTrack("Open User Profile");
                Intent intent = new Intent(getActivity(), ClientProfileActivity.class);
                startActivity(intent);
            }
        });

        // Scoped to this fragment, so the model and its loaded data outlive view recreation but
        // not the fragment itself.
        model = new ViewModelProvider(this).get(FavoriteViewModel.class);
        addFailureObserver(model);
        model.getFavoriteListData().observe(getViewLifecycleOwner(), new Observer<FavoriteList>() {
            @Override
            public void onChanged(FavoriteList favoriteList) {
                updateFavoritesList(favoriteList);
            }
        });
        // Applies whatever value the model already holds straight away; a null value is ignored by
        // updateFavoritesList.
        updateFavoritesList(model.getFavoriteListData().getValue());

        model.getUserProfileData().observe(getViewLifecycleOwner(), new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile userProfile) {
                updateUserProfile(userProfile);
            }
        });
        updateUserProfile(model.getUserProfileData().getValue());

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases a dispatch still in flight when the fragment goes away, so its callbacks no
        // longer reach this fragment.
        if(resultDispatch != null) {
            resultDispatch.unregister();
            resultDispatch = null;
        }
    }


    /**
     * A null list means nothing is loaded yet, and the current cards stay as they are. The data is
     * set before refreshContents so the redraw reads the new list.
     */
    private void updateFavoritesList(FavoriteList dataList) {
        if(dataList == null) {
            return;
        }

        dataSource.setData(dataList);
        providerCardsView.refreshContents();
        noFavorites.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
    }


    /**
     * Shows the profile's abbreviation on the round button; a null profile leaves the previous
     * text.
     */
    private void updateUserProfile(UserProfile userProfile) {
        if(userProfile == null) {
            return;
        }
        profileButton.setText(userProfile.getAbbreviation());
    }


    /**
     * Returns early while another dispatch is pending or when no work order has been loaded yet.
     * The new dispatch carries that work order's id, and only its done callback clears the guard.
     */
    private void openProviderCard(Result result, StartCardView sourceView) {
        if(resultDispatch != null) {
            return;
        }
        WorkOrderData workorder = model.getWorkOrderRecord().getValue();
        if(workorder == null) {
            return;
        }
        int workorderID = workorder.getId();
        resultDispatch = new ResultDispatch(result, sourceView, workorderID, new ResultDispatch.Caller() {
            @Override
            public void done() {
                resultDispatch = null;
            }

            @Override
            public void failure(NetworkError reason) {
                // The error goes to the fragment's network error handling; resultDispatch is not
                // reset here.
                handleNetworkError(reason, null);
            }

            @Override
            public Activity getActivity() {
                return FavoritesFragment.this.getActivity();
            }

            @Override
            public void analyticsTrack(String name, Properties properties) {
                ((BaseActivity)getActivity()).analyticsTrack(name, properties);
            }
        });
    }
}
