/*
 * Builds a GET for weather at a coordinate on the data host, fixing the full URL at construction.
 * It sends an API key header and company ID instead of the user's token. Results are cacheable and
 * revalidated through If-None-Match.
 */
package com.gartavex.gartavex.network.implementation;

import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.utils.LocaleUnits;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class WeatherRequest implements NetworkRequest {

    private final Network.Callback callback;

    private final String urlPath;

    public WeatherRequest(double latitude, double longitude, Network.Callback callback) {
        this.callback = callback;
        boolean fahrenheit = LocaleUnits.isFahrenheit();
        // Units follow the locale at construction time. For example, latitude 51.5 and longitude
        // -0.12 in a metric locale give
        // <host>/api/v1/weather?latitude=51.5&longitude=-0.12&units=metric.
        urlPath = dataHost() + "/api/v1/weather?latitude=" + latitude + "&longitude=" + longitude + "&units=" + (fahrenheit ? "imperial" : "metric");
    }

    private static String dataHost() {
        return Secrets.shared().getDataHost();
    }

    public String getMethod() {
        return "GET";
    }

    public String getURI() {
        return urlPath;
    }

    public HttpURLConnection build(String etag, String token) throws IOException {
        URL uri = new URL(urlPath);
        // The data host must use https; a connection for any other scheme is not an
        // HttpsURLConnection, and the cast throws ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) uri.openConnection();

        connection.setRequestMethod("GET");
        // Platform HTTP caching is off; reuse comes from NetworkCache and the etag instead.
        connection.setUseCaches(false);
        // Both timeouts are three minutes, 180,000 ms.
        connection.setConnectTimeout(3 * 60 * 1000);
        connection.setReadTimeout(3 * 60 * 1000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Authorization", Secrets.shared().getWeatherAuthKey());
        String companyID = Secrets.shared().getCompanyID();
        if (companyID != null) {
            connection.setRequestProperty("Company-Id", companyID);
        }

        // The access token is not sent with this request
        if (etag != null) {
            connection.setRequestProperty("If-None-Match", etag);
        }

        return connection;
    }

    public boolean canCacheResult() {
        return true;
    }

    public Network.Callback getCallback() {
        return callback;
    }

    @Override
    public String getBody() {
        return null;
    }
}
