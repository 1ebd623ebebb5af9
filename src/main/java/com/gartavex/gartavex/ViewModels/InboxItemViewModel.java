/*
 * Marks one inbox activity of a work order as viewed by sending a PATCH with no body. Work order
 * 42 and activity 7 give "work-orders/42/inbox-activity/7". Success is ignored, only failures
 * reach handleError, and runNetworkRequest loads nothing.
 */
package com.gartavex.gartavex.ViewModels;

import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;

public class InboxItemViewModel extends AbstractViewModel {

    public InboxItemViewModel() {

    }

    public void markAsViewed(int workOrderId, int activityId) {
        String endpoint = "work-orders/" + workOrderId + "/inbox-activity/" + activityId;

        Network.shared.request("PATCH", endpoint, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode, Object data) {

            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    @Override
    public void runNetworkRequest() {
        // no network request
    }

}
