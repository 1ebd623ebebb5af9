/*
 * Runs city searches one at a time and publishes each result list through searchResultData. While
 * a request is in flight, new terms only overwrite requestSearch. A burst of calls therefore ends
 * in at most one follow-up search, for the latest term.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.network.CitySearch;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Callback;

import java.util.List;

public class CitySearchViewModel  extends AbstractViewModel
{
    /**
     * True from the start of a request until its callback runs.
     */
    private boolean inSearch;
    private String requestSearch;
    private MutableLiveData<List<CitySearch.Result>> searchResultData;

    public CitySearchViewModel()
    {
        super();

        searchResultData = new MutableLiveData<>();
        searchResultData.setValue(null);
    }

    @Override
    public void runNetworkRequest()
    {
    }

    public MutableLiveData<List<CitySearch.Result>> getSearchResultData()
    {
        return searchResultData;
    }

    public void search(String value)
    {
        // a search is already running: remember the latest term and run it once that one succeeds
        if (inSearch)
        {
            requestSearch = value;
            return;
        }

        inSearch = true;
        CitySearch.shared.search(value, new Callback<List<CitySearch.Result>>()
        {
            @Override
            public void failure(NetworkError error)
            {
                // A failure clears the busy flag but keeps requestSearch, so the held term runs
                // only after a later search succeeds.
                inSearch = false;
                handleError(error);
            }

            @Override
            public void success(List<CitySearch.Result> data)
            {
                searchResultData.setValue(data);
                // inSearch is cleared before the follow-up call. Otherwise search would store the
                // term again and return without searching.
                inSearch = false;
                if (requestSearch != null)
                {
                    String term = requestSearch;
                    // Cleared first so the follow-up search starts with no pending term of its
                    // own.
                    requestSearch = null;
                    search(term);
                }
            }
        });
    }
}
