/*
 * Shows one booking of a work order and can cancel it. setParameters supplies the booking id and
 * the work order id, where 0 means no work order was given. runNetworkRequest then loads the work
 * order, using the client's own work order when the id is 0. Once the work order arrives, the
 * booking detail loads, and each result goes into its own LiveData. cancelBooking deletes the
 * booking, sends a refresh broadcast limited to the app's package, and sets deleteLiveData to
 * true.
 */
package com.gartavex.gartavex.ViewModels;

import android.content.Intent;

import androidx.lifecycle.MutableLiveData;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.data.BookingDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import org.json.JSONObject;

public class ClientBookingDetailViewModel extends AbstractViewModel
{
    private MutableLiveData<WorkOrderDetail> workOrderDetailLiveData;
    private MutableLiveData<BookingDetail> bookingDetailLiveData;
    /**
     * Stays null until a cancel succeeds and then becomes true. A failed cancel leaves it
     * unchanged.
     */
    private MutableLiveData<Boolean> deleteLiveData;
    /**
     * Zero means no work order was given. In that case runNetworkRequest looks up the client's
     * work order and stores its id here for cancelBooking.
     */
    private int workOrderID;
    private int bookingID;

    public ClientBookingDetailViewModel()
    {
        super();

        workOrderDetailLiveData = new MutableLiveData<>();
        workOrderDetailLiveData.setValue(null);

        bookingDetailLiveData = new MutableLiveData<>();
        bookingDetailLiveData.setValue(null);

        deleteLiveData = new MutableLiveData<>();
        deleteLiveData.setValue(null);
    }

    /**
     * Must be called before runNetworkRequest, which reads both ids.
     */
    public void setParameters(int bookingID, int workOrderID)
    {
        this.bookingID = bookingID;
        this.workOrderID = workOrderID;
    }

    @Override
    public void runNetworkRequest()
    {
        // without a given work order, fall back to the client's own work order
        if (workOrderID == 0)
        {
            ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>()
            {
                @Override
                public void success(WorkOrderDetail workOrderDetail)
                {
                    // Storing the resolved id here also lets cancelBooking build its URL later.
                    workOrderID = workOrderDetail.getId();
                    loadWorkOrder(workOrderID);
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
            loadWorkOrder(workOrderID);
        }
    }

    private void loadWorkOrder(int workOrderID)
    {
        ProfileStore.shared.getWorkOrder(workOrderID, true, new Callback<WorkOrderDetail>()
        {
            @Override
            public void success(WorkOrderDetail workOrderDetail)
            {
                workOrderDetailLiveData.setValue(workOrderDetail);
                loadBookingDetail(workOrderDetail);
            }

            @Override
            public void failure(NetworkError error)
            {
                handleError(error);
            }
        });
    }

    private void loadBookingDetail(WorkOrderDetail workOrderDetail)
    {
        // Built from the loaded work order's id rather than the field. For example, work order 12
        // and booking 5 give work-orders/12/bookings/5.
        String urlPath = "work-orders/" + workOrderDetail.getId() + "/bookings/" + bookingID;
        Network.shared.request("GET", urlPath, true, false, new Network.Callback()
        {
            @Override
            public void success(int code, Object object)
            {
                JSONObject apiResponseObject = (JSONObject)object;

                BookingDetail bookingDetail = new BookingDetail(apiResponseObject);
                bookingDetailLiveData.setValue(bookingDetail);
            }
            @Override
            public void failure(NetworkError error)
            {
                handleError(error);
            }
        });
    }

    public void cancelBooking()
    {
        // Uses the stored ids. When the work order came from the client lookup, workOrderID holds
        // the real id only after that lookup has succeeded.
        String urlPath = "work-orders/" + workOrderID + "/bookings/" + bookingID;
        Network.shared.request("DELETE", urlPath, true, false, new Network.Callback()
        {
            @Override
            public void success(int code, Object object)
            {
                Intent intent = new Intent(Constants.REFRESHBOOKINGS);
                // setPackage limits delivery of the REFRESHBOOKINGS broadcast to receivers in this
                // app's package.
                intent.setPackage(MainApplication.getPackage());
                MainApplication.getContext().sendBroadcast(intent);
                // Set only after the broadcast has been sent, so observers see true once the
                // refresh has been announced.
                deleteLiveData.setValue(true);
            }
            @Override
            public void failure(NetworkError error)
            {
                handleError(error);
            }
        });
    }

    public MutableLiveData<WorkOrderDetail> getWorkOrderDetailLiveData()
    {
        return workOrderDetailLiveData;
    }

    public MutableLiveData<BookingDetail> getBookingDetailLiveData()
    {
        return bookingDetailLiveData;
    }

    public MutableLiveData<Boolean> getDeleteLiveData()
    {
        return deleteLiveData;
    }
}
