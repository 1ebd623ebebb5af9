/*
 * Prepares the date step of booking a service. It loads the work order policy, the work order and
 * its available services, then either the host's free times for the chosen day or the preferred
 * request times. Control flows runNetworkRequest, loadState, loadServices, findServiceByID,
 * loadFreeTimes; each step skips a fetch whose result is already cached in LiveData, so later runs
 * go straight to the time lookup. A feature bit in the policy picks which of the two time
 * endpoints is used. setup takes effect once per instance, and setDate reloads the times for a new
 * day.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.FreeTimes;
import com.gartavex.gartavex.data.RequestTimes;
import com.gartavex.gartavex.data.Service;
import com.gartavex.gartavex.data.ServiceCategory;
import com.gartavex.gartavex.data.ServiceList;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.GregorianUtilities;

import java.util.Date;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewBookingDateViewModel extends AbstractViewModel {
    private MutableLiveData<WorkOrderData> workOrderData;
    private MutableLiveData<ServiceCategory> serviceCategoryData;
    private MutableLiveData<Service> serviceData;
    private MutableLiveData<Date[]> freeTimesData;
    private MutableLiveData<RequestTimes> requestTimesData;
    private MutableLiveData<Boolean> hostBookingData;

    /**
     * Set from the policy before loadState runs; picks the branch in loadFreeTimes and is false
     * until features arrive.
     */
    private boolean isHostBooking = false;

    /**
     * Makes setup one-shot, so a second call on the same view model keeps the original service and
     * date.
     */
    private boolean alreadyInitialized = false;

    private int serviceID;
    private GregorianDate date;
    /**
     * Cleared whenever a new set of free times arrives, so a choice from a previous day does not
     * carry over.
     */
    private Date selectedDate;
    private ServiceList services;

    public NewBookingDateViewModel() {
        this.workOrderData = new MutableLiveData<>();
        this.workOrderData.setValue(null);

        this.serviceCategoryData = new MutableLiveData<>();
        this.serviceCategoryData.setValue(null);

        this.serviceData = new MutableLiveData<>();
        this.serviceData.setValue(null);

        this.freeTimesData = new MutableLiveData<>();
        this.freeTimesData.setValue(null);

        this.hostBookingData = new MutableLiveData<>();
        this.hostBookingData.setValue(null);

        this.requestTimesData = new MutableLiveData<>();
        this.requestTimesData.setValue(null);
    }

    /**
     * A null date leaves this.date null; loadFreeTimes then picks a default that depends on the
     * booking mode.
     */
    public void setup(int serviceID, Date date, Date displayDate) {
        if (this.alreadyInitialized) {
            return;
        }
        this.alreadyInitialized = true;

        this.serviceID = serviceID;
        if (date != null) {
            this.date = new GregorianDate(date);
        } else {
            this.date = null;
        }

        runNetworkRequest();
    }

    public GregorianDate getDate() {
        return this.date;
    }

    /**
     * If no service has loaded yet, loadFreeTimes returns at once; the stored date is still used
     * once the chain reaches it.
     */
    public void setDate(GregorianDate date) {
        this.date = date;
        loadFreeTimes();
    }

    @Override
    public void runNetworkRequest() {
        FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(WorkOrderPolicy data) {
                // A null policy silently stops the chain, so no work order, services or times
                // load.
                if (data == null) {
                    return;
                }

                // Feature bit 1 enables booking directly in the host's calendar
                isHostBooking = (data.getFeatureSet() & WorkOrderFeatures.hasPersonalHost) != 0;
                hostBookingData.setValue(isHostBooking);

                loadState();
            }
        });
    }

    /**
     * A work order already held is reused; only the first run fetches the client work order.
     */
    private void loadState() {
        if (this.workOrderData.getValue() == null) {
            ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                @Override
                public void success(WorkOrderDetail data) {
                    workOrderData.setValue(data);
                    loadServices(data.getId());
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });
        }
        else {
            loadServices(this.workOrderData.getValue().getId());
        }

    }

    /**
     * Falls back to the first service of the first category when the wanted id is absent; for
     * example, wanting id 7 among ids 3 and 5 selects 3. With no services at all both values are
     * set to null, and loadFreeTimes then returns early.
     */
    private void findServiceByID(int workOrderID, int wantedServiceID) {
        ServiceCategory defaultCategory = null;
        Service defaultService = null;
        for (ServiceCategory category : this.services.getServiceCategories()) {
            for (Service service : category.getServices()) {
                if (defaultService == null) {
                    defaultCategory = category;
                    defaultService = service;
                }

                if (wantedServiceID == service.getId()) {
                    this.serviceCategoryData.setValue(category);
                    this.serviceData.setValue(service);
                    return;
                }
            }
        }


        this.serviceCategoryData.setValue(defaultCategory);
        this.serviceData.setValue(defaultService);
    }

    private void loadServices(int workOrderID) {
        // A service already selected skips the fetch, so services is filled only by the first
        // load.
        if (this.serviceData.getValue() == null) {
            String url = "work-orders/" + workOrderID + "/available-services";
            Network.shared.request("GET", url, true, false, new Network.Callback() {
                @Override
                public void success(int code, Object result) {
                    services = new ServiceList((JSONObject)result);

                    findServiceByID(workOrderID, serviceID);
                    loadFreeTimes();
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });
        } else {
            loadFreeTimes();
        }

    }

    private void loadFreeTimes() {
        if (this.serviceData.getValue() == null) {
            return;
        }

        // Host mode asks the host's calendar for one day's free times. The default date here is
        // new GregorianDate(), while the other branch uses dateAtOffset(1).
        if (this.isHostBooking) {
            if (this.date == null) {
                this.date = new GregorianDate();
            }
            // The old day's times are cleared before the request, so observers never show them
            // against the new date.
            this.freeTimesData.setValue(null);

            Date startDate = this.date.midnight(0);
            Date endDate = this.date.midnight(1);
            String startDateString = DateTimeUtils.formatISODateTime(startDate);
            String endDateString = DateTimeUtils.formatISODateTime(endDate);

            // The host's user id comes from the work order, so workOrderData must already be set;
            // the chain guarantees this, since serviceData is only filled after it.
            String apiEndpoint = "users/" + this.workOrderData.getValue().getHost().getId() + "/calendar/free-times?start_date=" + startDateString + "&end_date=" + endDateString;

            Network.shared.request("GET", apiEndpoint, true, false, new Network.Callback() {
                @Override
                public void success(int code, Object result) {
                    FreeTimes freeTimes = new FreeTimes((JSONObject)result);

                    // The TreeSet sorts the times chronologically and drops duplicates: [10:00,
                    // 09:00, 10:00] becomes [09:00, 10:00].
                    TreeSet<Date> allFreeTimes = new TreeSet<Date>(freeTimes.getFreeTimes());
                    selectedDate = null;
                    freeTimesData.setValue(allFreeTimes.toArray(new Date[allFreeTimes.size()]));
                }

                @Override
                public void failure(NetworkError error) {
                    // On failure an empty array is published, which differs from the null set
                    // before the request.
                    freeTimesData.setValue(new Date[]{});
                    handleError(error);
                }
            });
        }
        else {
            if (this.date == null) {
                this.date = GregorianUtilities.dateAtOffset(1);
            }
            this.requestTimesData.setValue(null);

            int workOrderID = workOrderData.getValue().getId();
            // The device's default zone id is sent, so preferred times refer to the user's local
            // zone.
            String timeZone = TimeZone.getDefault().getID();
            String dateString = DateTimeUtils.formatISODate(this.date);

            String apiEndpoint = "work-orders/" + workOrderID + "/requested-bookings/preferred-times?date=" + dateString + "&timezone=" + timeZone;
            Network.shared.request("GET", apiEndpoint, true, false, new Network.Callback() {
                @Override
                public void success(int code, Object result) {
                    // This endpoint returns a JSON array, unlike the object returned by the
                    // free-times call.
                    RequestTimes requestTimes = new RequestTimes((JSONArray) result);
                    requestTimesData.setValue(requestTimes);
                }

                @Override
                public void failure(NetworkError error) {
                    // On failure an empty RequestTimes replaces the null, as in the host branch.
                    RequestTimes requestTimes = new RequestTimes();
                    requestTimesData.setValue(requestTimes);
                    handleError(error);
                }
            });
        }
    }

    public MutableLiveData<WorkOrderData> getWorkOrderData() {
        return this.workOrderData;
    }

    public MutableLiveData<Service> getServiceData() {
        return this.serviceData;
    }

    public MutableLiveData<Date[]> getFreeTimesData() {
        return this.freeTimesData;
    }

    public MutableLiveData<ServiceCategory> getServiceCategoryData() {
        return this.serviceCategoryData;
    }

    public void setSelectedDate(Date date) {
        this.selectedDate = date;
    }

    public Date getSelectedDate() {
        return this.selectedDate;
    }

    public MutableLiveData<Boolean> getHostBookingData() {
        return this.hostBookingData;
    }

    public MutableLiveData<RequestTimes> getRequestTimesData() {
        return this.requestTimesData;
    }
}
