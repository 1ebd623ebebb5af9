/*
 * Fills a home page box with the work order's destination, an optional client name and a weather
 * line. refreshContents sets the destination, then starts an asynchronous chain. First the
 * logged-in user is fetched from ProfileStore and the client-name label is shown or hidden from
 * the result. Only after that callback, on success or failure, is the weather requested for the
 * work order's destination point. The weather label is left empty when there is no destination
 * point, when the response has no summary, or when the request fails.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.components.homepage.HomePageViewComponent;
import com.gartavex.gartavex.data.UserData;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.Weather;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.view.text.LabelView;

import org.json.JSONObject;

/**
 * View component for the new client home page that creates a weather box.
 */

public class WeatherComponent extends HomePageViewComponent {
    private View rootView;
    private LabelView clientName;
    private LabelView destination;
    private LabelView weather;

    public WeatherComponent(String identifier, NewClientHomePageFragment parentFragment) {
        super(identifier, parentFragment);
    }

    @Override
    public void inflate() {
        // The view is inflated with no parent; addToParent supplies its layout params.
        rootView = getInflater().inflate(R.layout.home_weather, null);

        clientName = rootView.findViewById(R.id.clientProxy);
        destination = rootView.findViewById(R.id.destinationLabel);
        weather = rootView.findViewById(R.id.weatherText);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void addToParent(LinearLayout layout) {
        layout.addView(rootView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(params);
    }

    @Override
    public void refreshContents(HomePageComponent component) {
        WorkOrderData workOrder = api.getWorkOrder();
        String destinationName = workOrder.getClientDestination();
        destination.setText(destinationName);

        // This returns before any profile or weather data arrives; the weather request waits on
        // the profile callback.
        loadLoggedInUserData();
    }

    private void loadLoggedInUserData() {
        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void failure(NetworkError error) {
                // A failed profile lookup hides the client name and reports the error. It still
                // goes on to load the weather, so the weather line is not left unrequested.
                clientName.setVisibility(View.GONE);
                parentFragment.handleNetworkError(error, null);
                loadWeatherData();
            }

            @Override
            public void success(UserProfile result) {
                UserData employee = api.getWorkOrder().getClient();
                // The name is shown only outside client-hosted mode, when the order has a client
                // whose id differs from the logged-in user's. E.g. user id A with client id B
                // shows B's name, while A with A hides it.
                if (!ProfileStore.shared.inClientHostedMode() && employee != null && !employee.getId()
                        .equals(result.getId())) {
                    String employeeName = employee.getName();
                    clientName.setVisibility(View.VISIBLE);
                    clientName.setText(employeeName);
                } else {
                    clientName.setVisibility(View.GONE);
                }

                loadWeatherData();
            }
        });
    }

    private void loadWeatherData() {
        // The work order is read again here, at callback time, rather than reused from
        // refreshContents.
        GSPosition position = api.getWorkOrder().getDestinationPoint();
        if (position != null) {
            double latitude = position.getLatitude();
            double longitude = position.getLongitude();
            Callback<JSONObject> callback = new Callback<JSONObject>() {
                @Override
                public void success(JSONObject result) {
                    Weather currentWeather = new Weather(result);
                    // A Weather with a null summary is shown as empty text instead of its toString
                    // output.
                    if (currentWeather.getSummary() == null) {
                        weather.setText("");
                    } else {
                        weather.setText(currentWeather.toString());
                    }
                }

                @Override
                public void failure(NetworkError error) {
                    weather.setText("");
                    parentFragment.handleNetworkError(error, null);
                }
            };
            // This component is passed along with the coordinates; the callback fills or clears
            // the weather label.
            api.componentWeatherRequest(this, latitude, longitude, callback);
        } else {
            // Without a destination point no request is made and the weather line stays empty.
            weather.setText("");
        }
    }
}
