/*
 * Replaces the client's avatar in three asynchronous steps. It fetches the client profile for its
 * id, deletes the current avatar at users/{id}/avatar, then uploads the new JPEG bytes to the same
 * URL. Each step starts only after the previous one succeeds, and any failure goes to handleError
 * and stops the chain. runNetworkRequest does nothing, so nothing is sent until uploadAvatar is
 * called.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.network.NetworkUploadFile;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import java.util.ArrayList;
import java.util.UUID;

public class EditAvatarViewModel extends AbstractViewModel {

    private MutableLiveData<Boolean> finishLiveData;

    public EditAvatarViewModel() {
        finishLiveData = new MutableLiveData<>();
        // Starts null; the only value set later is true, when the upload succeeds.
        finishLiveData.setValue(null);
    }

    @Override
    public void runNetworkRequest() {

    }

    public void uploadAvatar(byte[] data) {

        ProfileStore.shared.getClientProfile(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile profile) {
               deleteFile(profile.getId(), data);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    // region Delete
    private void deleteFile(String userID, byte[] data) {
        String url = "users/" + userID + "/avatar";

        // The upload waits for the delete to succeed, so if the delete fails the new image is
        // never sent.
        Network.shared.request("DELETE", url, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object response) {
                uploadFile(userID, data);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }
    // endregion

    // region Upload
    private void uploadFile(String userID, byte[] data) {
        String url = "users/" + userID + "/avatar";

        ArrayList<NetworkUploadFile> files = new ArrayList<>();
        // Each upload gets a fresh random name ending in ".jpg" under the form field "file", and
        // the type is always image/jpeg whatever the bytes hold.
        String fileName = UUID.randomUUID().toString() + ".jpg";
        NetworkUploadFile file = new NetworkUploadFile("file", fileName, "image/jpeg", data);
        files.add(file);

        Network.shared.request("POST", url, true, files, new Network.Callback() {
            @Override
            public void success(int status, Object response) {
                // Set only after the final upload succeeds; a failure in any earlier step leaves
                // it unchanged.
                finishLiveData.setValue(true);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }
    // endregion

    // region Local Handling
    public MutableLiveData<Boolean> getFinishLiveData() {
        return finishLiveData;
    }
    // endregion

}
