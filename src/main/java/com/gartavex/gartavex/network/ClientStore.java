/*
 * Decides whose data the client screens show. If no user is set, they show the signed-in client.
 * After `setHosted`, they show the given user and work order until `clearHosted` is called. The
 * two fields are shared singleton state read by every lookup, so hosted mode must be set before
 * calling `get` or `clientWorkOrder`.
 */
package com.gartavex.gartavex.network;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.Finish;

public class ClientStore {
    public static final ClientStore shared = new ClientStore();
    private String userID = null;
    private int workOrderID = 0;

    private ClientStore() { }

    /**
     * The role is cached by UserProfileStore and only set after `getCurrentUser` succeeds, so this
     * is false before then.
     */
    public boolean isClient() {
        return UserProfileStore.shared.getRole() == UserProfile.RoleType.CLIENT;
    }

    /**
     * The ids are stored before the request because the callbacks read `workOrderID` from the
     * field at completion time. A later `setHosted` or `clearHosted` therefore changes which work
     * order's features load. Features load even if the work order fetch fails; only the theme is
     * skipped.
     */
    public void setHosted(String userID, int workOrderID, final Finish<Boolean> callback) {
        this.userID = userID;
        this.workOrderID = workOrderID;
        // Apply the hosted work order's theme, then load its features.
        WorkOrderStore.shared.get(workOrderID, false, new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                FeatureStore.shared.loadWorkOrder(ClientStore.this.workOrderID, callback);
            }

            @Override
            public void success(WorkOrderDetail value) {
                ThemeStore.shared.setThemeFromWorkOrder(value);
                FeatureStore.shared.loadWorkOrder(ClientStore.this.workOrderID, callback);
            }
        });
    }
    /**
     * Resets the feature data loaded for the hosted work order, along with the ids.
     */
    public void clearHosted() {
        userID = null;
        workOrderID = 0;
        FeatureStore.shared.reset();
    }

    public void get(boolean force, Callback<UserProfile> callback) {
        if (userID == null) {
            UserProfileStore.shared.getCurrentUser(force, callback);
        } else {
            UserProfileStore.shared.getDetail(userID, force, callback);
        }
    }

    public void get(Callback<UserProfile> callback) {
      get(false, callback);
    }

    /**
     * Both branches only forward the result. In the client branch `success` may receive null when
     * the user has no active work order. In the hosted branch the detail of the stored work order
     * is passed on as WorkOrderData.
     */
    public void clientWorkOrder(boolean force, final Callback<WorkOrderData> callback) {
        if (userID == null) {
            // We are client user. Get active case by default.
            WorkOrderStore.shared.getClientWorkOrder(force, new Callback<WorkOrderData>() {
                @Override
                public void failure(NetworkError error) {
                    callback.failure(error);
                }

                @Override
                public void success(WorkOrderData value) {
                    callback.success(value);
                }
            });
        } else {
            // We are hosted user, get specific case.
            WorkOrderStore.shared.get(workOrderID, force, new Callback<WorkOrderDetail>() {
                @Override
                public void failure(NetworkError error) {
                    callback.failure(error);
                }

                @Override
                public void success(WorkOrderDetail value) {
                    callback.success(value);
                }
            });
        }
    }
    public void clientWorkOrder(final Callback<WorkOrderData> callback) {
      this.clientWorkOrder(false, callback);
    }

}
