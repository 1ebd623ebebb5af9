/*
 * Holds the logged-in user's profile and applies avatar and phone number edits on the server. Each
 * edit that reaches the server calls runNetworkRequest again, so the LiveData shows the server's
 * state afterwards. Phone number edits reload even on failure, after reporting the error.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.PhoneNumber;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import java.util.ArrayList;
import java.util.HashMap;

public class HostProfileViewModel extends AbstractViewModel {

    private MutableLiveData<UserProfile> userProfileRecord;

    public HostProfileViewModel () {

        userProfileRecord = new MutableLiveData<>();
        userProfileRecord.setValue(null);

        runNetworkRequest();
    }

    @Override
    public void runNetworkRequest() {

        ProfileStore.shared.getLoggedInUser(true, new Callback<UserProfile>() {
            @Override
            public void success(UserProfile data) {
                userProfileRecord.setValue(data);
            }

            @Override
            public void failure(NetworkError error) {

                handleError(error);
            }
        });
    }

    public MutableLiveData<UserProfile> getUserProfileRecord() {
        return userProfileRecord;
    }

    public void deleteAvatarFile () {
        // Call only after the profile has loaded, since the user ID is read straight from the
        // current LiveData value.
        String str = "users/" + userProfileRecord.getValue().getId() + "/avatar";

        Network.shared.request("DELETE", str, true, false, new Network.Callback() {
            @Override
            public void success(int httpCode, Object data) {

                runNetworkRequest();
            }

            @Override
            public void failure(NetworkError error) {

                handleError(error);
            }
        });

    }


    // A null number deletes the matching phone number, otherwise the first one is updated or a new one added
    public void updatePhoneNumber(String newType, String newDigits) {
        UserProfile userProfile = userProfileRecord.getValue();
        // Before the profile loads there is nothing to edit, so the call is ignored.
        if (userProfile == null) {
            return;
        }

        ArrayList<PhoneNumber> array = userProfile.getPhoneNumberArray();

        if (newDigits == null) {
            if (array == null) {
                return;
            }

            // A single number is deleted whatever its type; for example, a lone number of type
            // "home" is removed even when newType is "mobile".
            if (array.size() == 1) {
                PhoneNumber member = array.get(0);
                deletePhoneNumber(userProfile.getId(), member);

            }
            else {
                for (PhoneNumber number : array) {
                    // Types match case-insensitively, and only the first match is deleted; with no
                    // match nothing is deleted and the profile is just reloaded.
                    if (number.getType().equalsIgnoreCase(newType)) {

                        deletePhoneNumber(userProfile.getId(), number);
                        return;
                    }
                }
                runNetworkRequest();
            }

        }
        else if (array == null || array.size() == 0) {

            String str = "users/" + userProfile.getId() + "/phone_numbers";

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("phone_number", newDigits);
            params.put("type", newType);

            Network.shared.request("POST", str, true, false, params, new Network.Callback() {
                @Override
                public void success(int httpCode, Object data) {

                    runNetworkRequest();
                }

                @Override
                public void failure(NetworkError error) {

                    handleError(error);
                    runNetworkRequest();
                }
            });
        }
        else {
            // The first number is patched with the new digits and type even when its type differs
            // from newType; later numbers are never changed here.
            PhoneNumber member = array.get(0);
            String str = "users/" + userProfile.getId() + "/phone_numbers/" + member.getId();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("phone_number", newDigits);
            params.put("type", newType);

            Network.shared.request("PATCH", str, true, false, params, new Network.Callback() {
                @Override
                public void success(int httpCode, Object data) {

                    runNetworkRequest();
                }

                @Override
                public void failure(NetworkError error) {

                    handleError(error);
                    runNetworkRequest();
                }
            });
        }
    }


    /**
     * Used by both delete paths; success and failure both end in a reload so the profile matches
     * the server.
     */
    private void deletePhoneNumber(String userID, PhoneNumber member) {
        String str = "users/" + userID + "/phone_numbers/" + member.getId();

        Network.shared.request("DELETE", str, true, false, new Network.Callback() {
            @Override
            public void success(int httpCode, Object data) {

                runNetworkRequest();
            }

            @Override
            public void failure(NetworkError error) {

                handleError(error);
                runNetworkRequest();
            }
        });
    }
}
