package com.gartavex.gartavex.network;

import android.util.Log;

import com.gartavex.gartavex.utils.FirebaseKeyBuilder;
import com.gartavex.gartavex.utils.JSONUtils;
import com.twilio.util.ErrorInfo;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network error object to track network failures and their source
 */
public class NetworkError {

    /// Objects filtered through NetworkError for Firebase tracking
    private FirebaseKeyBuilder extras;

    /// Outgoing request
    private HttpURLConnection request;

    /// Server response
    private int response;

    /// Error object sent back from server
    private JSONObject errorObject;

    /// Thrown exception
    private Throwable exception;

    /// Twilio Chat Exception
    private ErrorInfo chatError;

    /**
     * Logs the request method and URL when a connection is given, otherwise only the exception.
     */
    public NetworkError(HttpURLConnection request, int response, JSONObject errorObject, Throwable exception) {
        this.request = request;
        this.response = response;
        this.errorObject = errorObject;
        this.exception = exception;

        if (request != null)
            Log.d("Gartavex", "Network Error connecting to " + request.getRequestMethod() + " " + request.getURL().toString(), exception);
        else
            Log.d("Gartavex", "Network Error", exception);
    }

    public NetworkError(Throwable throwable) {
        this.request = null;
        this.response = 0;
        this.errorObject = null;
        this.exception = throwable;
        this.chatError = null;

        // The throwable must not be null, since its message is read here.
        Log.d("Gartavex", "Internal Error " + exception.getLocalizedMessage(), exception);
    }

    public NetworkError(ErrorInfo chatError) {
        this.request = null;
        // The chat status takes the place of the HTTP response code, so the 4xx checks below also
        // apply to chat errors.
        this.response = chatError.getStatus();
        this.errorObject = null;
        this.exception = null;

        this.chatError = chatError;

        Log.d("Gartavex", "Twilio Chat Error " + this.response + ": " + chatError.getMessage());
    }

    public FirebaseKeyBuilder getExtras() {
        return this.extras;
    }

    public void setExtras(FirebaseKeyBuilder extras) {
        this.extras = extras;
    }

    /**
     * Return whether we received an error message during the request from the server
     * @return true if the server threw an error back to us, false otherwise
     */
    public boolean isServerError() {
        // True whenever the server sent back a JSON error body, whatever the status code.
        return errorObject != null;
    }

    /**
     * Return an error message to show the user the current error.
     *
     * If there is a JSON error from the server, we assume it's in a format that resembles
     * {
     *   "errors": [
     *      {
     *          "detail": "a human-readable explanation specific to this occurrence of the problem"
     *      },
     *      ...
     *   ]
     * }
     * @return Error message showing the user whatever failed
     */
    public String errorMessage() {
        if (chatError != null) {
            return chatError.getMessage();
        }

        // Default: show the HTTP error
        String message;
        // Any 4xx is shown as a token authentication error, even 404.
        if (this.response >= 400 && this.response <= 499)
            message = "Unable to connect: token authentication error";
        else
            message = "Server error " + this.response;

        if (errorObject == null) {
            // With no server body, an exception message takes priority over the status text.
            if (exception != null)
                return exception.getLocalizedMessage();

            return message;
        }

        // Pull the error message out as needed
        JSONArray errors = errorObject.optJSONArray("errors");
        if (errors == null)
            return message;

        // Grab the detail of the first error
        JSONObject object = errors.optJSONObject(0);
        if (object == null)
            return message;

        // Only the first entry's detail is used; if it is missing, the status text is returned.
        return JSONUtils.getStringWithNull(object, "detail", message);
    }

    /**
     * Return whether the error represents a general network failure of some kind.  Return true if
     * the exception is of a common type of failure from the network.
     * @return true if there was a network connection error, false otherwise
     */
    public boolean isConnectionError() {
        // Any exception other than an authentication or parse failure counts as a connection
        // error.
        return getException() != null && !(getException() instanceof AuthenticationException) && !(getException() instanceof ParserException);
    }

    /**
     * Return whether we hit some internal problem with credentials or otherwise that prevents the
     * request from being sent back to the server.  We might have invalid JSON or something in the
     * wrong.
     * @return true if the error appears prior to network attempt, false if it represents an attempt/failure
     */
    public boolean isInternalError() {
        return getException() instanceof AuthenticationException || getException() instanceof ParserException;
    }

    /**
     * Return whether the error represents a network authentication failure or not
     * @return true if it's an authentication thing, false otherwise
     */
    public boolean isAuthorizationError() {
        return getException() != null && getException() instanceof AuthenticationException;
    }

    /**
     * Return whether this network error represents a 404 not found or 403 forbidden situation
     * @return true if this is the status, false otherwise
     */
    public boolean isNotFound() {
        // Both 403 and 404 count as not found.
        return this.response == HttpURLConnection.HTTP_NOT_FOUND || this.response == HttpURLConnection.HTTP_FORBIDDEN;
    }

    /**
     * Return whether this network error was generated by the Twilio Chat function
     * @return true if so, false if this is a normal error
     */
    public boolean isChatError() {
        return this.chatError != null;
    }

    /**
     * Return the Twilio Chat error associated with the error if it's this type of error
     * @return error or null if there's no error
     */
    public ErrorInfo getChatError() {
        return this.chatError;
    }

    public int getResponse() {
        return response;
    }

    public JSONObject getErrorObject() {
        return errorObject;
    }

    public Throwable getException() {
        return exception;
    }

    public HttpURLConnection getRequest() {
        return request;
    }
}
