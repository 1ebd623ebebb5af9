/*
 * Runs a PKCE sign-in. The PKCEHelper created with the view model supplies the authorisation URL,
 * state token and code verifier, and setGartavexBearerToken exchanges the returned code for a
 * token on an AsyncTask. Progress is reported through one State LiveData: first hasLoggedIn false,
 * then hasLoggedIn true with a null token while the exchange runs, then either the token or
 * hasError.
 */
package com.gartavex.gartavex.ViewModels;

import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.gartavex.gartavex.network.Authentication;
import com.gartavex.gartavex.utils.PKCEHelper;

import org.json.JSONObject;

public class LoginViewModel extends ViewModel {
    private PKCEHelper pkce;
    private MutableLiveData<State> state = new MutableLiveData<>();

    public LoginViewModel() {
        State initialState = new State();
        initialState.hasLoggedIn = false;
        initialState.hasError = false;
        this.state.setValue(initialState);

        this.pkce = new PKCEHelper();
    }

    public String getAuthUrl() {
        return this.pkce.getAuthUrl();
    }

    public String getStateToken() {
        return this.pkce.getStateToken();
    }

    public String getCodeVerifier() {
        return this.pkce.getCodeVerifier();
    }

    public MutableLiveData<State> getState() {
        return this.state;
    }

    /**
     * The interim state is posted before the task starts, so observers see that a code arrived
     * before any token exists.
     */
    public void setGartavexBearerToken(String code, String codeVerifier) {
        State newState = new State();
        newState.hasLoggedIn = true;
        newState.hasError = false;
        newState.token = null;
        this.state.setValue(newState);

        Task task = new Task(this.state);
        task.execute(code, codeVerifier);
    }

    /**
     * Static so it holds only the LiveData, not the view model. onPostExecute runs on the main
     * thread, which setValue requires.
     */
    private static class Task extends AsyncTask<String, Void, JSONObject> {
        private MutableLiveData<State> state;

        private Task(MutableLiveData<State> state) {
            this.state = state;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            // A wrong argument count yields null, which onPostExecute reports as an error.
            if (args.length != 2)
                return null;

            return Authentication.shared.authenticateToken(args[0], args[1]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result == null) {
                State newState = new State();
                newState.hasLoggedIn = true;
                newState.hasError = true;
                newState.token = null;
                state.setValue(newState);
            } else {
                State newState = new State();
                newState.hasLoggedIn = true;
                newState.hasError = false;
                newState.token = result;
                state.setValue(newState);
            }
        }
    }

    /**
     * A new State is built for each change rather than an existing one being mutated.
     */
    public static class State {
        public boolean hasLoggedIn;
        public boolean hasError;
        public JSONObject token;
    }
}
