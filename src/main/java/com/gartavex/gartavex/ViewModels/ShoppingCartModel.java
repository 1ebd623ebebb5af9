/*
 * Loads the client's open cart orders and supports checkout and item deletion, with progress and
 * results reported through LiveData. runNetworkRequest is guarded so that overlapping refresh
 * calls collapse into one follow-up run. A call while busy only sets needsRunning, and doneRunning
 * starts that follow-up after the current run ends. A run resolves and publishes the client's work
 * order, then requests the open orders for it. Every exit path of a run passes through
 * doneRunning, which clears processingLiveData. Checkout and deletion do not reload the cart
 * themselves; on success they post a cart-updated notification.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.relocationbenefits.Order;
import com.gartavex.gartavex.data.relocationbenefits.OrderItem;
import com.gartavex.gartavex.data.relocationbenefits.Orders;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.ShoppingCartHelper;

import org.json.JSONObject;

public class ShoppingCartModel extends AbstractViewModel {
    /**
     * Outcome of one checkout attempt: success carries the order that was sent, and failure
     * carries null.
     */
    public static class CheckoutStatus {
        public final boolean successful;
        public final Order order;

        private CheckoutStatus(boolean s, Order o) {
            successful = s;
            order = o;
        }
    }

    MutableLiveData<WorkOrderData> workOrderData;
    MutableLiveData<Orders> ordersData;
    MutableLiveData<CheckoutStatus> checkoutResultData;
    /**
     * Set true during a refresh run or an item deletion and false when either finishes.
     */
    MutableLiveData<Boolean> processingLiveData;

    private boolean isRunning;
    private boolean needsRunning;

    /**
     * The LiveData fields are created without values, so getValue returns null until the first
     * result arrives.
     */
    public ShoppingCartModel() {
        workOrderData = new MutableLiveData<>();
        ordersData = new MutableLiveData<>();
        checkoutResultData = new MutableLiveData<>();
        processingLiveData = new MutableLiveData<>();

        runNetworkRequest();
    }

    /**
     * For example, if two refresh calls arrive during run A, needsRunning is set once and exactly
     * one more run starts after A; isRunning is cleared first so that run is not turned away.
     */
    private void doneRunning() {
        processingLiveData.setValue(false);

        isRunning = false;

        if (needsRunning) {
            needsRunning = false;

            runNetworkRequest();
        }
    }

    @Override
    public void runNetworkRequest() {
        if (isRunning) {
            needsRunning = true;

            return;
        }

        isRunning = true;

        processingLiveData.setValue(true);

        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);

                doneRunning();
            }

            @Override
            public void success(WorkOrderDetail workOrder) {
                // Published before the null check, so observers also receive null for an inactive
                // client.
                workOrderData.setValue(workOrder);

                // The service picker treats a null client work order as inactive; there is no cart
                // to load then.
                if (workOrder == null) {
                    doneRunning();
                    return;
                }

                loadCart(workOrder.getId());
            }
        });
    }

    private void loadCart(int workOrderID) {
        // Asks for up to 999 open orders of this work order, with each order's items and their
        // SKUs included.
        String request = "orders?per_page=999&filter[status]=open&filter[work_order_id]=" + workOrderID + "&include=orderItems.sku";

        Network.shared.request("GET", request, true, false, new Network.Callback() {
            @Override
            public void success(int responseCode, Object responseObject) {
                Orders orders = new Orders((JSONObject) responseObject);

                ordersData.setValue(orders);

                doneRunning();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);

                doneRunning();
            }
        });
    }

    public void doCheckout() {
        Orders orders = ordersData.getValue();

        // Before any cart load succeeds there is nothing to check out, so a failed status is
        // reported at once.
        if (orders == null) {
            checkoutResultData.setValue(new CheckoutStatus(false, null));
            return;
        }

        Order order = orders.getOpenOrder();
        // Without an open order the method returns without publishing any status.
        if (order == null)
            return;

        String request = "orders/" + order.id;

        Network.shared.request("PUT", request, true, false, new Network.Callback() {
            @Override
            public void success(int responseCode, Object responseObject) {
                // Reports the order captured before the request, not data parsed from the
                // response.
                checkoutResultData.setValue(new CheckoutStatus(true, order));

                // Here this is the anonymous Network.Callback, not the model.
                NotificationCenter.shared.postNotification(ShoppingCartHelper.NOTIFICATION_CART_UPDATED, this);
            }

            @Override
            public void failure(NetworkError error) {
                checkoutResultData.setValue(new CheckoutStatus(false, null));

                handleError(error);
            }
        });
    }

    public void deleteCartItem(Order order, OrderItem orderItem) {
        // Deletion does not touch isRunning, so it can overlap a refresh run, and whichever
        // finishes first sets processingLiveData to false.
        processingLiveData.setValue(true);

        String request = "cart/orders/" + order.id + "/items/" + orderItem.id;

        Network.shared.request("DELETE", request, true, false, new Network.Callback() {
            @Override
            public void success(int responseCode, Object responseObject) {
                processingLiveData.setValue(false);

                NotificationCenter.shared.postNotification(ShoppingCartHelper.NOTIFICATION_CART_UPDATED, this);
            }

            @Override
            public void failure(NetworkError error) {
                processingLiveData.setValue(false);
                handleError(error);
            }
        });
    }

    public MutableLiveData<WorkOrderData> getWorkOrderData() {
        return workOrderData;
    }

    public MutableLiveData<Orders> getOrdersData() {
        return ordersData;
    }

    public MutableLiveData<CheckoutStatus> getCheckoutResultData() {
        return checkoutResultData;
    }

    public MutableLiveData<Boolean> getProcessingLiveData() {
        return processingLiveData;
    }
}
