/*
 * Holds one request result read from JSON: id, title, start and end dates parsed as date-times, an
 * optional Service and an optional WorkOrder. The nested WorkOrder class reads its client and host
 * as User objects but exposes them as UserData. Values are set only in the constructors and read
 * through getters, and any nested object whose key is missing stays null.
 */
package com.gartavex.gartavex.data.request;

import com.gartavex.gartavex.data.Service;
import com.gartavex.gartavex.data.User;
import com.gartavex.gartavex.data.UserData;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.Date;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class RequestResult {
    private int id;
    private String title;
    private Date startDate;
    private Date endDate;
    private Service service;
    private WorkOrder workOrder;

    public RequestResult(JSONObject data) {
        this.id = data.optInt("id");
        this.title = JSONUtils.getStringWithNull(data, "title");
        // Both dates go through DateTimeUtils.parseISODateTime into java.util.Date, unlike
        // RequestBooking, which parses a date without a time.
        this.startDate = DateTimeUtils.parseISODateTime(JSONUtils.getStringWithNull(data, "start_date"));
        this.endDate = DateTimeUtils.parseISODateTime(JSONUtils.getStringWithNull(data, "end_date"));

        JSONObject externalService = data.optJSONObject("service");
        if (externalService != null) {
            this.service = new Service(externalService);
        }

        JSONObject externalWorkOrder = data.optJSONObject("work_order");
        if (externalWorkOrder != null) {
            this.workOrder = new WorkOrder(externalWorkOrder);
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Service getService() {
        return service;
    }

    public WorkOrder getWorkOrder() {
        return workOrder;
    }

    public static class WorkOrder {
        private int id;
        private UserData client;
        private UserData host;
        private String clientDestination;

        public WorkOrder(JSONObject data) {

            // WorkOrder accepts a null argument and then leaves id at 0 and every reference field
            // null.
            if (data != null) {
                this.id = data.optInt("id");

                JSONObject externalClient = data.optJSONObject("client");
                if (externalClient != null) {
                    // The field type is UserData, but the object built here is a User, so
                    // getClient and getHost hand out User instances typed as UserData.
                    this.client = new User(externalClient);
                }

                JSONObject externalHost = data.optJSONObject("host");
                if (externalHost != null) {
                    this.host = new User(externalHost);
                }

                this.clientDestination = JSONUtils.getStringWithNull(data, "client_destination");
            }
        }

        public int getId() {
            return id;
        }

        public UserData getClient() {
            return client;
        }

        public UserData getHost() {
            return host;
        }

        public String getClientDestination() {
            return clientDestination;
        }
    }
}
