/*
 * Loads the logged-in client's work order and then that work order's bookings, and publishes each
 * through its own LiveData for a view to observe. The two requests run in sequence because the
 * bookings URL needs the work order's id. A failure at either step goes to handleError and leaves
 * the later LiveData at null.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.BookingList;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import org.json.JSONObject;

public class BookingsViewModel extends AbstractViewModel
{
    private MutableLiveData<WorkOrderData> workOrderLiveData;
    private MutableLiveData<BookingList> bookingsLiveData;

    public BookingsViewModel()
    {
        super();

        workOrderLiveData = new MutableLiveData<>();
        // Setting null explicitly means an observer that attaches now first receives null, which
        // it can read as not loaded yet.
        workOrderLiveData.setValue(null);

        bookingsLiveData = new MutableLiveData<>();
        bookingsLiveData.setValue(null);

        // Fetching starts at construction, so a caller does not have to call runNetworkRequest.
        // Calling it again repeats both requests.
        runNetworkRequest();
    }

    @Override
    public void runNetworkRequest()
    {
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>()
        {
            @Override
            public void success(WorkOrderDetail workOrderDetail)
            {
                // The work order is published before the bookings request starts, so it can be
                // shown while the bookings are still pending.
                workOrderLiveData.setValue(workOrderDetail);
                loadBookings(workOrderDetail.getId());
            }

            @Override
            public void failure(NetworkError error)
            {
                handleError(error);
            }
        });
    }

    private void loadBookings(int workOrderID)
    {
        // per_page=1000 asks for up to 1000 bookings in one page. For example, work order 42 gives
        // work-orders/42/bookings?per_page=1000.
        String urlPath = "work-orders/" + workOrderID + "/bookings?per_page=1000";
        Network.shared.request("GET", urlPath, true, false, new Network.Callback()
        {
            @Override
            public void success(int code, Object object)
            {
                JSONObject apiResponseObject = (JSONObject)object;

                BookingList bookingList = new BookingList(apiResponseObject);
                bookingsLiveData.setValue(bookingList);
            }

            @Override
            public void failure(NetworkError error)
            {
                handleError(error);
            }
        });
    }

    public MutableLiveData<BookingList> getBookingsLiveData()
    {
        return bookingsLiveData;
    }

    public MutableLiveData<WorkOrderData> getWorkOrderLiveData()
    {
        return workOrderLiveData;
    }
}
