/*
 * Sends POST video-call requests for a work order and records which order and when.
 * ignoreNotification then reports true for that same order within five seconds of the request.
 */
package com.gartavex.gartavex.utils;

import com.gartavex.gartavex.network.Network;

public class VideoNetworkUtil {
    public static final VideoNetworkUtil shared = new VideoNetworkUtil();

    private int workOrderID;
    private long requestTime;

    public void videoAPI(String endPoint, int workOrderID, Network.Callback callback) {
        this.workOrderID = workOrderID;
        this.requestTime = System.currentTimeMillis();

        String path = "work-orders/" + workOrderID + "/video-call/" + endPoint;
        Network.shared.request("POST", path, true, false, callback);
    }

    public boolean ignoreNotification(int workOrderID) {
        return ((System.currentTimeMillis() - requestTime < 5000) && (workOrderID == this.workOrderID));
    }
}
