/*
 * Lists a user's delegates, grouped under section headers, and routes add, edit, reinvite and
 * delete actions to a DelegatesViewModel. The view model's delegates LiveData drives
 * updateDelegatesList, which rebuilds every row from scratch and hides the progress overlay. Each
 * user action shows the overlay first and then calls the model, so the overlay stays up until the
 * next list update arrives. Adding and editing go through DelegatesEditorActivity. Its result
 * bundle decides which model call to make: "delete" or "reinvite" ids, or a "delegate" parcel.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.DelegatesViewModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.data.delegates.Delegate;
import com.gartavex.gartavex.data.delegates.Delegates;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.SwipeToRefresh;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.Map;

public class DelegatesActivity extends BaseNetworkActivity {

  private LinearLayout emptyView;
  private SwipeToRefresh swipeToRefresh;
  private LinearLayout delegateList;
  private FrameLayout progressBarContainer;
  private SubmitButton addButton;

  private DelegatesViewModel model;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_delegates);

    emptyView = (LinearLayout) findViewById(R.id.empty);
    swipeToRefresh = (SwipeToRefresh) findViewById(R.id.swipeToRefresh);
    delegateList = (LinearLayout) findViewById(R.id.delegateList);
    progressBarContainer = (FrameLayout) findViewById(R.id.progressBarContainer);
    addButton = (SubmitButton) findViewById(R.id.add_button);

    addButton.setOnClickListener(v -> doAdd());

    // The progress overlay is shown until the first non-null delegates value reaches
    // updateDelegatesList.
    emptyView.setVisibility(View.GONE);
    progressBarContainer.setVisibility(View.VISIBLE);
    delegateList.removeAllViews();

    model = new ViewModelProvider(this).get(DelegatesViewModel.class);
    addFailureObserver(model);
    model.getDelegatesLiveData().observe(this, delegates -> updateDelegatesList(delegates));
    // Renders whatever the model already holds, such as after a configuration change; a null value
    // before the first load returns early and the overlay stays visible.
    updateDelegatesList(model.getDelegatesLiveData().getValue());

    model.getNotifyReinvited().observe(this, () -> {
      Toast.makeText(this, R.string.toast_delegate_reinvited, Toast.LENGTH_LONG).show();
    });

    // Starts the load whose result arrives through the delegates observer above.
    model.runNetworkRequest();
  }

  /**
   * Rebuilds the whole list on each update, so rows never go stale but any scroll or row state is
   * lost. Emptiness is judged by delegates.delegates, while the rows themselves come from
   * delegates.groups, one header per map key followed by that key's delegates in order.
   */
  private void updateDelegatesList(final Delegates delegates) {

    if (delegates == null) {
      return;
    }

    // Clearing the swipe spinner and the overlay here ends every refresh or action that showed
    // them, since each one finishes with a new list from the model.
    delegateList.removeAllViews();
    swipeToRefresh.setRefreshing(false);
    progressBarContainer.setVisibility(View.GONE);

    int scale = getResources().getDisplayMetrics().densityDpi;

    LayoutInflater layoutInflater = LayoutInflater.from(this);

    if (delegates.delegates.length == 0) {
      emptyView.setVisibility(View.VISIBLE);
      delegateList.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.GONE);
      delegateList.setVisibility(View.VISIBLE);

      for (Map.Entry<String, Delegate[]> entry : delegates.groups.entrySet()) {
        View v = layoutInflater.inflate(R.layout.cell_delegatesection, null, false);
        LabelView title = (LabelView) v.findViewById(R.id.title);
        title.setText(entry.getKey());
        delegateList.addView(v);

        for (Delegate delegate : entry.getValue()) {

          v = layoutInflater.inflate(R.layout.cell_delegate, null, false);
          DelegateViewHolder vh = new DelegateViewHolder(v);
          vh.bind(delegate);

          // Each listener captures its own delegate, so a tap opens the editor for that row and a
          // long press opens that row's action sheet.
          v.setOnClickListener(v1 -> doEdit(delegate));
          v.setOnLongClickListener(v1 -> {
            doMenu(delegate);
            return true;
          });

          delegateList.addView(v);
        }
      }
    }
  }

  /**
   * Reinvite is offered only to delegates still in the invited state; delete is always offered.
   * Both show the overlay, which the resulting list update then hides.
   */
  private void doMenu(final Delegate delegate) {

    ActionSheetBuilder builder = new ActionSheetBuilder(this);
    builder.setTitle(delegate.getFullName());

    if (delegate.isInvited()) {
      builder.addButton(R.string.action_button_reinvite_delegate, () -> {
        progressBarContainer.setVisibility(View.VISIBLE);
        model.reinviteDelegate(delegate.id);
      });
    }

    builder.addDestructiveButton(R.string.action_button_delete_delegate, () -> {
      progressBarContainer.setVisibility(View.VISIBLE);
      model.removeDelegate(delegate.id);
    });

    builder.setCancelButton(R.string.action_button_notify_cancel, null);

    builder.show();
  }

  private void doAdd() {
    Intent i = new Intent(this, DelegatesEditorActivity.class);
    startActivityForResult(i, Constants.REQUEST_ADD_DELEGATE);
  }

  /**
   * The delegate is passed as a Parcelable so the editor can prefill its fields and send back its
   * id.
   */
  private void doEdit(final Delegate delegate) {
    Intent i = new Intent(this, DelegatesEditorActivity.class);
    Bundle b = new Bundle();
    b.putParcelable("delegate", delegate);
    i.putExtras(b);

    startActivityForResult(i, Constants.REQUEST_EDIT_DELEGATE);
  }

  /**
   * Any non-OK result, such as the editor being closed with back, leaves the list and overlay
   * untouched.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == Constants.REQUEST_ADD_DELEGATE) {
      if (resultCode == Activity.RESULT_OK) {
        progressBarContainer.setVisibility(View.VISIBLE);
        Bundle b = data.getExtras();
        Delegate delegate = b.getParcelable("delegate");
        model.addDelegate(delegate);
      }
    } else if (requestCode == Constants.REQUEST_EDIT_DELEGATE) {
      if (resultCode == Activity.RESULT_OK) {
        progressBarContainer.setVisibility(View.VISIBLE);
        Bundle b = data.getExtras();
        // The keys are checked in a fixed order, "delete", then "reinvite", then "delegate",
        // matching the three ways the editor can finish; -1 marks an absent id.
        int deleteDelegateID = b.getInt("delete", -1);
        if (deleteDelegateID != -1) {
          model.removeDelegate(deleteDelegateID);
          return;
        }

        int reinviteDelegateID = b.getInt("reinvite", -1);
        if (reinviteDelegateID != -1) {
          model.reinviteDelegate(reinviteDelegateID);
          return;
        }

        Delegate delegate = b.getParcelable("delegate");
        // When none of the three keys is present, the overlay is shown but no model call is made.
        if (delegate != null) {
          model.updateDelegate(delegate);
        }
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Holds the three labels of one inflated cell_delegate row so bind can fill them without
   * repeated lookups.
   */
  private static class DelegateViewHolder {
    View rootView;
    LabelView title;
    LabelView accessUntil;
    LabelView status;

    DelegateViewHolder(View rootView) {
      this.rootView = rootView;
      this.title = (LabelView) rootView.findViewById(R.id.title);
      this.accessUntil = (LabelView) rootView.findViewById(R.id.accessUntil);
      this.status = (LabelView) rootView.findViewById(R.id.status);
    }

    /**
     * A row's status line shows an invite age for invited delegates and a last-login age for the
     * rest, and is hidden when the matching timestamp is null. An "access_expired" status
     * overrides any expiresAt date.
     */
    void bind(Delegate delegate) {
      title.setText(delegate.getFullName());

      String accessUntilText = null;
      if ("access_expired".equals(delegate.status)) {
        accessUntilText = "Access expired.";

      } else if (delegate.expiresAt != null) {
        accessUntilText = "Access until " + DateFormatter.shared.formatShortDate(delegate.expiresAt);
      }

      if (accessUntilText != null) {
        accessUntil.setText(accessUntilText);
        accessUntil.setVisibility(View.VISIBLE);
      } else {
        accessUntil.setVisibility(View.GONE);
      }

      String statusText = null;

      if (delegate.isInvited()) {
        if (delegate.invitedAt != null) {
          GregorianDate date = new GregorianDate(delegate.invitedAt);
          GregorianDate now = new GregorianDate();
          // Ages are measured in whole calendar days between GregorianDate counts, not in elapsed
          // hours; for example an invite three days back gives deltaDays 3 and "Invited 3 days
          // ago".
          int deltaDays = now.count - date.count;
          if (deltaDays == 0) {
            statusText = "Invited earlier today";
          } else if (deltaDays == 1) {
            statusText = "Invited yesterday";
          } else if (deltaDays > 1 && deltaDays < 14) {
            statusText = "Invited " + deltaDays + " days ago";
          } else {
            statusText = "Invited on " + DateFormatter.shared.formatShortDate(delegate.invitedAt);
          }
        }
      } else {
        if (delegate.lastLoginAt != null) {
          GregorianDate date = new GregorianDate(delegate.lastLoginAt);
          GregorianDate now = new GregorianDate();
          int deltaDays = now.count - date.count;
          if (deltaDays == 0) {
            statusText = "Last logged in earlier today";
          } else if (deltaDays == 1) {
            statusText = "Last logged in yesterday";
          } else if (deltaDays > 1 && deltaDays < 14) {
            statusText = "Last logged in " + deltaDays + " days ago";
          } else {
            statusText = "Last logged in on " + DateFormatter.shared.formatShortDate(delegate.lastLoginAt);
          }
        }
      }

      if (statusText != null) {
        status.setText(statusText);
        status.setVisibility(View.VISIBLE);
      } else {
        status.setVisibility(View.GONE);
      }
    }
  }
}
