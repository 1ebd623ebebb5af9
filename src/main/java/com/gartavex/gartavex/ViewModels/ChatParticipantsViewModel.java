/*
 * Manages who takes part in a work order's chat. Loading goes from the logged-in user to the work
 * order, then to the other side's profile (the host for a client, the client otherwise), then to
 * the conversation participant list. Each step starts from the success callback of the step before
 * it and reads earlier results back from the LiveData fields. workOrderID is shared state:
 * setWorkOrderID sets it for a non-client, and the client's own work order fills it otherwise.
 * Adding, updating and deleting participants each post a CHAT_UPDATE_PARTICIPANTS notification on
 * success and then reload the list.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.Participants;
import com.gartavex.gartavex.data.PhoneNumber;
import com.gartavex.gartavex.data.UserData;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.NotificationCenter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatParticipantsViewModel extends AbstractViewModel
{
    /**
     * Holds the logged-in user. loadOtherProfile and addParticipant read it back to decide which
     * side of the conversation the user is on.
     */
    private final MutableLiveData<UserProfile> userProfileLiveData = new MutableLiveData<>();
    private final MutableLiveData<WorkOrderData> workOrderLiveData;
    private final MutableLiveData<Participants> participantLiveData;
    private final MutableLiveData<UserProfile> otherProfileLiveData;
    /**
     * Work order whose participants are handled. It is zero until setWorkOrderID or the client's
     * work order lookup fills it, and every participant URL is built from it.
     */
    private int workOrderID;
    /**
     * Phone numbers of the client side of the conversation, filled by buildPhoneNumberSet from
     * whichever loaded profile is the client.
     */
    private final MutableLiveData<String[]> clientPhoneNumbers;

    /**
     * No request starts here. For a non-client, setWorkOrderID has to run before
     * runNetworkRequest, because loadWorkOrderData reads workOrderID.
     */
    public ChatParticipantsViewModel()
    {
        super();

        userProfileLiveData.setValue(null);
        workOrderLiveData = new MutableLiveData<>();
        workOrderLiveData.setValue(null);
        participantLiveData = new MutableLiveData<>();
        participantLiveData.setValue(null);
        otherProfileLiveData = new MutableLiveData<>();
        otherProfileLiveData.setValue(null);
        clientPhoneNumbers = new MutableLiveData<>();
        clientPhoneNumbers.setValue(null);
    }

    public void setWorkOrderID(int workOrderID)
    {
        this.workOrderID = workOrderID;
    }

    @Override
    public void runNetworkRequest()
    {
        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>()
        {
            @Override
            public void failure(NetworkError error)
            {
                handleError(error);
            }

            @Override
            public void success(UserProfile profile)
            {
                // Stored before loadWorkOrderData runs, because loadOtherProfile later reads the
                // user from this LiveData rather than from a parameter.
                userProfileLiveData.setValue(profile);
                loadWorkOrderData(profile);
            }
        });
    }

    /**
     * Copies the text of each phone number, in list order, into a String array and publishes it. A
     * profile with no numbers gives an empty array, and each call replaces the previous value.
     */
    private void buildPhoneNumberSet(UserProfile profile)
    {
        ArrayList<String> phones = new ArrayList<>();

        for (PhoneNumber phone : profile.getPhoneNumberArray())
        {
            phones.add(phone.getPhoneNumber());
        }

        String[] phoneArray = phones.toArray(new String[phones.size()]);
        clientPhoneNumbers.setValue(phoneArray);
    }

    private void loadWorkOrderData(UserProfile StoredProfile)
    {
        // A client's work order is fetched without an id, and its id then replaces workOrderID.
        // Any other user relies on the id given to setWorkOrderID.
        if (StoredProfile.isClient())
        {
            // The logged-in client's own numbers are published right away, before the work order
            // arrives.
            buildPhoneNumberSet(StoredProfile);
            ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>()
            {
                @Override
                public void failure(NetworkError error)
                {
                    handleError(error);
                }

                @Override
                public void success(WorkOrderDetail workOrderDetail)
                {
                    workOrderLiveData.setValue(workOrderDetail);
                    // Later requests, such as the participant list and adding a participant, build
                    // their URLs from this id.
                    workOrderID = workOrderDetail.getId();
                    loadOtherProfile();
                }
            });
        }
        else
        {
            ProfileStore.shared.getWorkOrder(workOrderID, false, new Callback<WorkOrderDetail>()
            {
                @Override
                public void failure(NetworkError error)
                {
                    handleError(error);
                }

                @Override
                public void success(WorkOrderDetail workOrderDetail)
                {
                    workOrderLiveData.setValue(workOrderDetail);
                    loadOtherProfile();
                }
            });
        }
    }

    /**
     * Reads both the user and the work order back from LiveData, so it may run only after the
     * earlier steps have set both. The other side is the work order's host when the user is a
     * client, and the work order's client otherwise.
     */
    private void loadOtherProfile()
    {
        String profileID = null;

        UserProfile userProfile = userProfileLiveData.getValue();
        WorkOrderData workOrderData = workOrderLiveData.getValue();

        if (userProfile.isClient())
        {
            UserData host = workOrderData.getHost();
            if (host != null)
            {
                profileID = host.getId();
            }
        }
        else
        {
            UserData client = workOrderData.getClient();
            if (client != null)
            {
                profileID = client.getId();
            }
        }

        // For example, a client viewing a work order with no host ends here: the other profile is
        // cleared, but the participant list still loads.
        if (profileID == null)
        {
            otherProfileLiveData.setValue(null);
            loadProfiles();
        }
        else
        {
            ProfileStore.shared.getDetail(profileID, false, new Callback<UserProfile>()
            {
                @Override
                public void failure(NetworkError error)
                {
                    handleError(error);
                }

                @Override
                public void success(UserProfile userProfile)
                {
                    otherProfileLiveData.setValue(userProfile);
                    // When the other side is the client, meaning the user is not, that profile's
                    // numbers replace clientPhoneNumbers.
                    if (userProfile.isClient())
                    {
                        buildPhoneNumberSet(userProfile);
                    }

                    loadProfiles();
                }
            });
        }
    }



    /**
     * Public so a view can refresh the list. For example, with workOrderID 17 it sends GET
     * work-orders/17/work-order-conversation-participants, and each success replaces the whole
     * Participants value.
     */
    public void loadProfiles()
    {
        //create an api get URL for the conversation participants for this work order
        String endpoint = "work-orders/" + workOrderID + "/work-order-conversation-participants";

        Network.shared.request("GET", endpoint, true, false, new Network.Callback()
        {
            @Override
            public void success(int code, Object object)
            {
                JSONObject responseObject = (JSONObject) object;
                Participants participants = new Participants(responseObject);
                participantLiveData.setValue(participants);
            }
            @Override
            public void failure(NetworkError error)
            {
                handleError(error);
            }
        });
    }

    /*
        Remove a message recipient by ID
    */
    public void deleteParticipantByID(int id)
    {
        // The id here is the SMS participant's own id, not a work order id.
        String endpoint = "rpn/sms-participants/" + id;

        Network.shared.request("DELETE", endpoint, true, false, new Network.Callback()
        {
            @Override
            public void success(int code, Object object)
            {
                // Listeners are notified before the reload, so they learn of the change even if
                // the reload then fails.
                broadcastUpdate();
                loadProfiles();
            }
            @Override
            public void failure(NetworkError error)
            {
                handleError(error);
            }
        });
    }

    /**
     * Only a non-client whose other profile has loaded can add a participant. Otherwise the method
     * returns with no request and no error. If the given number matches one of the other profile's
     * numbers, that existing number record is attached to the conversation by its id. Otherwise a
     * new SMS participant is created from the given names and number.
     */
    public void addParticipant(String firstName, String lastName, String phoneNumber)
    {
        UserProfile profile = userProfileLiveData.getValue();
        if (profile == null)
        {
            return;
        }

        if (profile.isClient())
        {
            return;
        }

        UserProfile otherProfile = otherProfileLiveData.getValue();
        if (otherProfile == null)
        {
            return;
        }

        // participantID stays 0 unless a match is found, and it is only used in the branch where
        // one was found.
        int participantID = 0;
        boolean participantFound = false;

        ArrayList<PhoneNumber> messageParticipants = otherProfile.getPhoneNumberArray();
        if (messageParticipants != null)
        {
            for (PhoneNumber phoneNumber2 : messageParticipants)
            {
                // The comparison ignores only letter case, so differently formatted numbers such
                // as "+1 555 0100" and "+15550100" do not match.
                if (phoneNumber2.getPhoneNumber().equalsIgnoreCase(phoneNumber))
                {
                    participantID = phoneNumber2.getId();
                    participantFound = true;
                    // The first matching number is used.
                    break;
                }
            }
        }

        String endpoint;

        if (participantFound)
        {
            //add the client's existing phone number to the conversation
            endpoint = "rpn/add-conversation-participant/" + workOrderID + "/" + participantID;

            Network.shared.request("POST", endpoint, true, false, new Network.Callback()
            {
                @Override
                public void success(int code, Object object)
                {
                    broadcastUpdate();
                    loadProfiles();
                }
                @Override
                public void failure(NetworkError error)
                {
                    handleError(error);
                }
            });
        }
        else
        {
            // With literal keys and String values, put is not expected to throw here. If it did,
            // no request would be sent and no error reported.
            try
            {
                JSONObject json = new JSONObject();
                json.put("first_name", firstName);
                json.put("last_name", lastName);
                json.put("phone_number", phoneNumber);

                //create a new sms participant for this work order
                endpoint = "rpn/sms-participants/" + workOrderID;

                // Here the fourth argument is the JSON body, in place of the false passed on the
                // GET and DELETE calls.
                Network.shared.request("POST", endpoint, true,json, new Network.Callback()
                {
                    @Override
                    public void success(int code, Object object)
                    {
                        broadcastUpdate();
                        loadProfiles();
                    }
                    @Override
                    public void failure(NetworkError error)
                    {
                        handleError(error);
                    }
                });

            }
            catch (JSONException ignored)
            {

            }
        }
    }

    /**
     * Sends a PATCH with all three fields as given, with no client check like the one in
     * addParticipant. With org.json, a null value passed to put leaves that key out of the body.
     */
    public void updateParticipantByID(int id, String firstName, String lastName, String phoneNumber)
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("first_name", firstName);
            json.put("last_name", lastName);
            json.put("phone_number", phoneNumber);

            String endpoint = "rpn/sms-participants/" + id;

            Network.shared.request("PATCH", endpoint, true, json, new Network.Callback()
            {
                @Override
                public void success(int code, Object object)
                {
                    broadcastUpdate();
                    loadProfiles();
                }
                @Override
                public void failure(NetworkError error)
                {
                    handleError(error);
                }
            });
        }
        catch (JSONException ignored)
        {

        }
    }

    /**
     * Listeners registered under this name receive this view model as the notification object.
     */
    private void broadcastUpdate()
    {
        NotificationCenter.shared.postNotification("CHAT_UPDATE_PARTICIPANTS", this);
    }

    public MutableLiveData<Participants> getParticipantLiveData()
    {
        return participantLiveData;
    }

    public MutableLiveData<WorkOrderData> getWorkOrderLiveData()
    {
        return workOrderLiveData;
    }

    public MutableLiveData<UserProfile> getUserProfileLiveData()
    {
        return userProfileLiveData;
    }

    public MutableLiveData<UserProfile> getOtherProfileLiveData()
    {
        return otherProfileLiveData;
    }

    public MutableLiveData<String[]> getClientPhoneNumbers()
    {
        return clientPhoneNumbers;
    }
}
