/*
 * Opens inbox screens for the client's work order. Provider ids are parsed as integers, and a
 * non-numeric id makes the call return at once. The open methods share the inProgress guard, GET
 * the tickets filtered by work order and, when given, by provider, pass the response through
 * InboxSupportProvider.process, and then start InboxProviderActivity or InboxTicketActivity.
 * getProviderForConversationID instead reports its result through a callback.
 */
package com.gartavex.gartavex.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gartavex.gartavex.activity.InboxProviderActivity;
import com.gartavex.gartavex.activity.InboxTicketActivity;
import com.gartavex.gartavex.data.inbox.InboxSupportProvider;
import com.gartavex.gartavex.data.inbox.InboxSupportTicket;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;

import org.json.JSONObject;

/**
 * Hide the work of looking up inbox tickets and opening providers and conversations.
 */

public class TicketLaunchHelper {

  public static final TicketLaunchHelper shared = new TicketLaunchHelper();

  private TicketLaunchHelper() {
  }

  /**
   * Set only by openProvider and openConversation, which return while it is true; it is cleared in
   * their terminal callbacks.
   */
  private boolean inProgress = false;

  /**
   * A providerID that is not an integer returns before the guard is touched. For providerID "12"
   * and work order 5, the request is
   * "tickets?filter[service_provider_id]=12&filter[work_order_id]=5". Only the numeric providerID
   * goes to InboxProviderActivity.
   */
  public void openProvider(String providerID, final Activity activity) {
    if (!ProfileStore.shared.isClient()) {
      return;
    }
    final int providerIDValue;
    try {
      providerIDValue = Integer.parseInt(providerID);
    } catch (Throwable ignored) {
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
      public void success(WorkOrderDetail workOrderDetail) {

        int workOrderID = workOrderDetail.getId();

        String name = "tickets?filter[service_provider_id]=" + providerIDValue
            + "&filter[work_order_id]=" + workOrderID;

        Network.shared.request("GET", name, true, false, new Network.Callback() {
          @Override
          public void success(int statusCode, Object extra) {
            InboxSupportProvider.process((JSONObject) extra);

            Bundle bundle = new Bundle();
            bundle.putInt("providerID", providerIDValue);
            Intent intent = new Intent(activity, InboxProviderActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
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
   * Searches all tickets of the client's work order for the conversation and skips the client and
   * guard checks. The callback gets a Provider for the first matching ticket, null when none
   * matches, or the network error.
   */
  public void getProviderForConversationID(final String conversationID, final Callback<Provider> callback) {
    ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
      @Override
      public void failure(NetworkError error) {
        inProgress = false;
      }

      @Override
      public void success(WorkOrderDetail workOrderDetail) {
        int workOrderID = workOrderDetail.getId();

        String name = "tickets?filter[work_order_id]="
            + workOrderID;

        Network.shared.request("GET", name, true, false, new Network.Callback() {
          @Override
          public void success(int statusCode, Object extra) {
            inProgress = false;
            InboxSupportProvider provider = InboxSupportProvider.process((JSONObject) extra);
            // A conversationID that is not an integer leaves this at 0, so a ticket then matches
            // by its SID text or by an id of 0.
            int conversationIDValue = 0;
            try {
              conversationIDValue = Integer.parseInt(conversationID);
            } catch (Throwable ignored) {
            }

            for (InboxSupportTicket ticket : provider.tickets) {
              if (ticket.ticketSID.contentEquals(conversationID) || ticket.id == conversationIDValue) {
                Provider result = new Provider(provider.id, provider.providerName);
                callback.success(result);
                return;
              }
            }
            callback.success(null);
          }

          @Override
          public void failure(NetworkError error) {
            inProgress = false;
            callback.failure(error);
          }
        });
      }
    });
  }

  /**
   * The guard is cleared as soon as the ticket list arrives, before matching, so it is released
   * even when no ticket matches and nothing opens. A match passes the provider name, the ticket as
   * a Parcelable, providerID and the work order id.
   */
  public void openConversation(String providerID, final String conversationID, final Activity sender) {
    if (!ProfileStore.shared.isClient()) {
      return;
    }
    final int providerIDValue;
    try {
      providerIDValue = Integer.parseInt(providerID);
    } catch (Throwable ignored) {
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
      public void success(final WorkOrderDetail workOrderDetail) {
        final int workOrderID = workOrderDetail.getId();

        String name = "tickets?filter[service_provider_id]=" + providerIDValue
            + "&filter[work_order_id]=" + workOrderID;

        Network.shared.request("GET", name, true, false, new Network.Callback() {
          @Override
          public void success(int statusCode, Object extra) {
            inProgress = false;
            InboxSupportProvider provider = InboxSupportProvider.process((JSONObject) extra);
            int conversationIDValue = 0;
            try {
              conversationIDValue = Integer.parseInt(conversationID);
            } catch (Throwable ignored) {
            }

            for (InboxSupportTicket ticket : provider.tickets) {
              if (ticket.ticketSID.contentEquals(conversationID) || ticket.id == conversationIDValue) {
                Bundle bundle = new Bundle();
                bundle.putString("providerName", provider.providerName);
                bundle.putParcelable("ticket", ticket);
                bundle.putInt("providerID", providerIDValue);
                bundle.putInt("workOrderID", workOrderDetail.getId());
                Intent intent = new Intent(sender, InboxTicketActivity.class);
                intent.putExtras(bundle);
                sender.startActivity(intent);
                return;
              }
            }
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
   * Provider id and name reported by getProviderForConversationID; the constructor is private, so
   * only this helper creates them.
   */
  public static class Provider {
    public final int id;
    public final String name;

    private Provider(int id, String name) {
      this.id = id;
      this.name = name;
    }
  }
}
