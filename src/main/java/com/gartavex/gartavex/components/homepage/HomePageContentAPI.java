/*
 * Contract that home page components use to reach their host. Requests deliver a JSONObject
 * through a Callback and carry a caller object, which removeRequest later takes, while the getters
 * expose the profile, home page and work order.
 */
package com.gartavex.gartavex.components.homepage;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.homepage.HomePage;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.utils.Callback;

import org.json.JSONObject;

public interface HomePageContentAPI {
    public void componentRequest(Object view, String method, String path, Callback<JSONObject> result);
    public void componentWeatherRequest(Object view, double longitude, double latitude, Callback<JSONObject> result);
    public UserProfile getUserProfile();
    public HomePage getHomePage();
    public WorkOrderData getWorkOrder();
    public void removeRequest(Object view);
}
