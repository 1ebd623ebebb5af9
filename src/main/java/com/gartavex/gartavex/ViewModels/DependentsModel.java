/*
 * Keeps a local list of the work order's dependents in step with the server. runNetworkRequest
 * resolves the client work order, keeps only its id, and loads the full list. After that, add,
 * update and remove each send one request and, on success, patch the local list instead of
 * reloading it. Each change then republishes that same list object through dependentsData.
 * assembleRequest builds the shared JSON body for add and update.
 */
package com.gartavex.gartavex.ViewModels;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.dependents.Dependent;
import com.gartavex.gartavex.data.dependents.Dependents;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DependentsModel extends AbstractViewModel {

    /**
     * Stays 0 until the work order lookup in runNetworkRequest succeeds; every URL in this class
     * embeds it.
     */
    private int workOrderID;
    /**
     * Local copy of the list. getAllDependents replaces it wholesale, while add, update and remove
     * change it in place.
     */
    private ArrayList<Dependent> dependents = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private MutableLiveData<List<Dependent>> dependentsData = new MutableLiveData<>();

    @Override
    public void runNetworkRequest() {
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(WorkOrderDetail data) {
                workOrderID = data.getId();
                getAllDependents();
            }
        });
    }

    private void getAllDependents() {

        String url = "work-orders/" + workOrderID + "/dependents";

        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object data) {
                Dependents newData = new Dependents((JSONObject) data);
                // The field now points at the freshly parsed list, so later add, update and remove
                // calls modify this list.
                dependents = newData.dependents;
                dependentsData.setValue(dependents);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public MutableLiveData<List<Dependent>> getDependentsData() {
        return dependentsData;
    }

    /**
     * Builds the body shared by add and update, with dob formatted as an ISO date. If a put throws
     * JSONException, the object is returned with only the fields put so far.
     */
    private JSONObject assembleRequest(Dependent dependent) {
        JSONObject json = new JSONObject();

        try {
            String date = DateTimeUtils.formatISODate(dependent.dob);
            json.put("first_name", dependent.firstName);
            json.put("last_name", dependent.lastName);
            json.put("relationship", dependent.relationship);
            json.put("will_accompany", dependent.willAccompany);
            json.put("citizenship", dependent.citizenship);
            json.put("dob", date);
            json.put("permanent_usresident", dependent.permanentUSResident);
            // A missing dual citizenship is sent as an explicit JSON null, so this key is in the
            // body on every request.
            if (dependent.dualCitizenship != null)
                json.put("dual_citizenship", dependent.dualCitizenship);
            else
                json.put("dual_citizenship", JSONObject.NULL);
        } catch (JSONException ignored) {}

        return json;
    }

    public void addDependent(Dependent dependent) {
        JSONObject json = assembleRequest(dependent);

        String url = "work-orders/" + workOrderID + "/dependents";

        Network.shared.request("POST", url, true, json, new Network.Callback() {
            @Override
            public void success(int status, Object data) {
                // The parsed server response is appended rather than the input dependent, so the
                // local entry carries the server's version of the record.
                Dependent newData = Dependent.create((JSONObject) data);
                dependents.add(newData);
                dependentsData.setValue(dependents);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public void removeDependent(int dependentID) {
        String url = "work-orders/" + workOrderID + "/dependents/" + dependentID;

        Network.shared.request("DELETE", url, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object data) {
                // Removes every entry with that id, so duplicates would go too; the same list is
                // then published again.
                dependents.removeIf(d -> d.id == dependentID);
                dependentsData.setValue(dependents);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public void updateDependent(Dependent dependent) {
        JSONObject json = assembleRequest(dependent);

        String url = "work-orders/" + workOrderID + "/dependents/" + dependent.id;

        Network.shared.request("PATCH", url, true, json, new Network.Callback() {
            @Override
            public void success(int status, Object data) {
                Dependent newData = Dependent.create((JSONObject) data);
                // Replaces only the first entry whose id matches; if none matches, the list is
                // left unchanged but still republished.
                for (int i = 0, n = dependents.size(); i < n; i++) {
                    Dependent d = dependents.get(i);
                    if (d.id == dependent.id) {
                        dependents.set(i, newData);
                        break;
                    }
                }
                dependentsData.setValue(dependents);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }
}
