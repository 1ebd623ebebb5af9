/*
 * Runs the client-side steps behind buying a SKU: adding it to the cart or to express checkout,
 * opening the product's purchase page, or opening the lead form. Each guarded entry point returns
 * at once unless the profile is a client and no other chain is pending. It then sets the shared
 * inProgress flag, fetches the client's work order and chains network requests from its callbacks.
 * Each callback that ends a chain clears the flag, and a successful cart POST also posts
 * NOTIFICATION_CART_UPDATED.
 */
package com.gartavex.gartavex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.LeadActivity;
import com.gartavex.gartavex.activity.WebViewActivity;
import com.gartavex.gartavex.data.purchase.Product;
import com.gartavex.gartavex.data.purchase.Sku;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.view.toast.TopToast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Hide the work of add to shopping calling the server.
 */

public class ShoppingCartHelper {

  /**
   * Name posted through NotificationCenter after each successful cart or express-checkout POST, so
   * listeners can refresh cart state.
   */
  public static final String NOTIFICATION_CART_UPDATED = "NOTIFICATION_CART_UPDATED";

  public static final ShoppingCartHelper shared = new ShoppingCartHelper();

  /**
   * Set before the first request of a chain and cleared by the callback that ends it; while it is
   * true, addLink, doPackagePurchase and addLead return without doing anything, so a second tap
   * during a pending chain is ignored.
   */
  private boolean inProgress = false;

  public ShoppingCartHelper() {
  }

  /**
   * Returns the text as a JSONObject only when its first JSON value is an object. For example
   * {"a":1} gives that object, while null input, [1], a bare number or malformed text give null,
   * because any parse error is swallowed.
   */
  public static JSONObject parseOptions(String options) {
    if (options == null) {
      return null;
    }
    JSONTokener tokener = new JSONTokener(options);
    try {
      Object result = tokener.nextValue();
      if (result instanceof JSONObject) {
        return (JSONObject) result;
      }
    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * Adds one unit of the SKU for the current client's work order, either to the cart or by express
   * checkout. Non-clients and calls made while another chain is pending return without calling
   * completion. The type is not used here.
   */
  public void addLink(
      boolean express, final String skuID, String type, final JSONObject options, final Finish<Results> completion) {
    if (!ProfileStore.shared.isClient()) {
      return;
    }
    if (inProgress) {
      return;
    }

    inProgress = true;

    ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
      @Override
      public void failure(NetworkError error) {
        // The guard is cleared here because addCartItem, which normally clears it, is never
        // reached; the failure still arrives through completion.success as a Results whose success
        // is false.
        inProgress = false;
        completion.success(new Results(error));
      }

      @Override
      public void success(final WorkOrderDetail workOrder) {
        // Quantity is fixed at 1 and answers are null, so the POST body has no answers array;
        // addCartItem clears the guard and calls completion.
        addCartItem(express, workOrder.getId(), skuID, 1, options, null, completion);
      }
    });
  }

  /**
   * Resolves the client's work order and hands off to doLoadPackage, which opens the product's
   * purchase page; type and options are not used. A failed work-order lookup only clears the
   * guard, with nothing shown to the user.
   */
  public void doPackagePurchase(
      final Activity sender, final String skuID, String type, JSONObject options) {
    if (!ProfileStore.shared.isClient()) {
      return;
    }
    if (inProgress) {
      return;
    }

    inProgress = true;

    ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
      @Override
      public void failure(NetworkError error) {
        inProgress = false;
      }

      @Override
      public void success(WorkOrderDetail workOrder) {
        final int workOrderID = workOrder.getId();

        doLoadPackage(sender, workOrderID, skuID);
      }
    });
  }

  /**
   * Shows a long TopToast with the given string resource, pinned to the top edge and built from
   * the application context of sender.
   */
  private void showTopToast(Activity sender, int message_id) {
    Context context = sender.getApplicationContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.layout_customtoast, null);
    TopToast toast = TopToast.makeText(context, message_id, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.TOP, 0, 0);
    toast.show();
  }

  /**
   * Two chained GETs: the SKU is fetched to learn its productID, then the product is fetched for
   * this work order and SKU. For skuID "42", productID 7 and work order 5, the second path is
   * "products/7?work_order_id=5&sku_id=42".
   */
  private void doLoadPackage(
      final Activity sender, final int workOrderID, final String skuID) {
    String name = "skus/" + skuID;
    Network.shared.request("GET", name, true, false, new Network.Callback() {
      @Override
      public void success(int statusCode, Object extra) {
        Sku sku = new Sku((JSONObject) extra);
        String name = "products/" + sku.productID;
        name += "?work_order_id=" + workOrderID;
        name += "&sku_id=" + skuID;
        Network.shared.request("GET", name, true, false, new Network.Callback() {
          @Override
          public void success(int statusCode, Object extra) {
            Product product = new Product((JSONObject) extra);
            inProgress = false;

            // Without a purchase URL there is nothing to open, so an error toast is shown;
            // otherwise WebViewActivity receives the URL under the "url" key.
            if (product.purchaseURL == null) {
              showTopToast(sender,
                  R.string.error_no_purchase_url);
            } else {
              Intent intent = new Intent(sender, WebViewActivity.class);
              Bundle bundle = new Bundle();
              bundle.putString("url", product.purchaseURL);
              intent.putExtras(bundle);
              sender.startActivity(intent);
            }
          }

          @Override
          public void failure(NetworkError error) {
            inProgress = false;
          }
        });
      }

      @Override
      public void failure(NetworkError error) {
        inProgress = false;
      }
    });
  }

  /**
   * Fetches the SKU's attributes within the client's work order and opens LeadActivity with
   * workOrderID, skuID, type, options as JSON text when given, and the raw attributes response as
   * text. Any failure only clears the guard.
   */
  public void addLead(
      final Activity sender, final String skuID, final String type, final JSONObject options) {
    if (!ProfileStore.shared.isClient()) {
      return;
    }
    if (inProgress) {
      return;
    }

    inProgress = true;

    ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
      @Override
      public void failure(NetworkError error) {
        inProgress = false;
      }

      @Override
      public void success(WorkOrderDetail workOrder) {
        final int workOrderID = workOrder.getId();

        String name = "work-orders/" + workOrderID + "/skus/" + skuID + "/attributes";

        Network.shared.request("GET", name, true, true, new Network.Callback() {
          @Override
          public void success(int statusCode, Object extra) {
            Bundle bundle = new Bundle();
            bundle.putInt("workOrderID", workOrderID);
            bundle.putString("skuID", skuID);
            bundle.putString("type", type);
            if (options != null) {
              bundle.putString("options", options.toString());
            }
            bundle.putString("attributes", extra.toString());
            Intent intent = new Intent(sender, LeadActivity.class);
            intent.putExtras(bundle);
            sender.startActivity(intent);
            inProgress = false;
          }

          @Override
          public void failure(NetworkError error) {
            inProgress = false;
          }
        });
      }
    });
  }

  /**
   * Builds and POSTs one cart item. Every outcome clears the guard, including a JSON build
   * error. Every outcome reports through completion.success; callers check
   * Results.success.
   */
  private void addCartItem(
      boolean express,
      int clientWorkOrderID, String skuID, int quantity, JSONObject options, List<Answer> answers,
      final Finish<Results> completion) {

    // Set again because addToShoppingCart and expressCheckout call this method directly without
    // the guard check, so the flag still blocks the guarded entry points until this POST ends.
    inProgress = true;

    String name = express ? "express-checkout" : "cart/items";

    try {
      // Example: express false, work order 5, sku "42", quantity 1, with no options or answers,
      // gives POST cart/items {"work_order_id":5,"sku_id":"42","quantity":1}. A non-null answers
      // list becomes an array even when it is empty.
      JSONObject parameters = new JSONObject();
      parameters.put("work_order_id", clientWorkOrderID);
      parameters.put("sku_id", skuID);
      parameters.put("quantity", quantity);
      if (options != null) {
        parameters.put("options", options);
      }
      if (answers != null) {
        JSONArray array = new JSONArray();
        for (Answer answer : answers) {
          JSONObject answerObject = new JSONObject();
          answerObject.put("form_field_id", answer.formFieldID);
          answerObject.put("value", answer.answer);
          array.put(answerObject);
        }
        parameters.put("answers", array);
      }

      Network.shared.request("POST", name, true, parameters, new Network.Callback() {
        @Override
        public void success(int statusCode, Object extra) {
          inProgress = false;
          NotificationCenter.shared.postNotification(NOTIFICATION_CART_UPDATED, this);
          completion.success(new Results((JSONObject) extra));
        }

        @Override
        public void failure(NetworkError error) {
          inProgress = false;
          completion.success(new Results(error));
        }
      });
    } catch (Throwable t) {
      // Reached only if building the JSON body throws; clear the guard before reporting.
      inProgress = false;
      completion.success(new Results(new NetworkError(t)));
    }
  }

  /**
   * Unlike addLink, this skips the client and in-progress checks and takes the work order id and
   * quantity from the caller.
   */
  public void addToShoppingCart(
      int clientWorkOrderID, String skuID, int quantity, JSONObject options, List<Answer> answers,
      Finish<Results> completion) {
    addCartItem(false, clientWorkOrderID, skuID, quantity, options, answers, completion);
  }

  public void expressCheckout(
      int clientWorkOrderID, String skuID, int quantity, JSONObject options, List<Answer> answers,
      Finish<Results> completion) {
    addCartItem(true, clientWorkOrderID, skuID, quantity, options, answers, completion);
  }

  /**
   * Outcome handed to Finish callbacks: either success true with the server's JSON in result, or
   * success false with error set. Only the error constructor is public.
   */
  public static class Results {
    public final boolean success;
    public final NetworkError error;
    public final JSONObject result;

    private Results(JSONObject result) {
      this.success = true;
      this.result = result;
      this.error = null;
    }

    public Results(NetworkError error) {
      this.error = error;
      this.success = false;
      this.result = null;
    }
  }

  /**
   * One form answer; it is sent as {"form_field_id": formFieldID, "value": answer} in the answers
   * array.
   */
  public static class Answer {
    public final int formFieldID;
    public final Object answer;

    public Answer(int formFieldID, Object answer) {
      this.formFieldID = formFieldID;
      this.answer = answer;
    }
  }
}
