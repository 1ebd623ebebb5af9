/*
 * Builds the whole screen once in onCreate from its extras, without loading anything. The model is
 * used only to mark the message as viewed and, through addFailureObserver, to report failures.
 * addDetails appends, in order, the detail rows, the special instructions, one row per contained
 * item and one button per action. A contained item reopens this activity with "top" false and the
 * same work order and message, so deeper screens keep that context but never repeat the message or
 * the viewed request.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.InboxItemViewModel;
import com.gartavex.gartavex.data.inbox.InboxDataItem;
import com.gartavex.gartavex.data.inbox.InboxItemResource;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.SettingRowView;

/**
 * An inbox entry that is not a support ticket: the message ("item") and the order item it is about
 * ("value"): its details, redeemable code, actions and the items it contains, each of which opens
 * on its own screen. The entry that was opened from the inbox ("top") is marked as viewed.
 */
public class InboxItemActivity extends BaseNetworkActivity {

    private InboxItemViewModel model;

    private int workOrderID;
    private InboxDataItem dataItem;
    private InboxItemResource resource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_item);

        LabelView titleView = findViewById(R.id.textTitle);
        LabelView subtitleView = findViewById(R.id.nameSubtitle);
        TextView messageView = findViewById(R.id.contents);
        LinearLayout box = findViewById(R.id.box);
        box.removeAllViews();

        Bundle extras = getIntent().getExtras();
        // getInt gives 0 when the extra is missing.
        workOrderID = extras.getInt("work_order_id");
        dataItem = extras.getParcelable("item");
        resource = extras.getParcelable("value");
        boolean top = extras.getBoolean("top");

        model = new ViewModelProvider(this).get(InboxItemViewModel.class);
        addFailureObserver(model);

        // The inbox message itself is shown only on the entry opened from the inbox; contained
        // items show just their own details.
        String title = null;
        String subtitle = null;
        if (resource != null && resource.sku != null) {
            title = resource.sku.name;
            subtitle = resource.sku.serviceProviderName;
        }
        // On the top entry the message subject, when present, replaces the SKU name as title; the
        // SKU's provider name stays as subtitle.
        if (top && dataItem != null) {
            if (dataItem.subject != null) {
                title = dataItem.subject;
            }
            messageView.setText(dataItem.message);
        }
        // The resource's own provider name is the fallback subtitle when the SKU has none.
        if (subtitle == null && resource != null && resource.serviceProvider != null) {
            subtitle = resource.serviceProvider.name;
        }
        titleView.setText(title);
        subtitleView.setText(subtitle);
        // The message view is hidden when it has no text, as on every non-top entry or for an
        // empty message.
        messageView.setVisibility(messageView.getText().length() == 0 ? View.GONE : View.VISIBLE);

        if (resource != null) {
            addDetails(box);
        }

        // A null readAt means unread, and only the entry opened from the inbox sends the request,
        // so contained items never do.
        if (top && dataItem != null && dataItem.readAt == null) {
            model.markAsViewed(workOrderID, dataItem.id);
        }
    }

    private void addDetails(LinearLayout box) {
        if (resource.redeemable != null && resource.redeemable.value != null) {
            addRow(box, R.string.label_inbox_code, resource.redeemable.value);
            if (resource.redeemable.expiresAt != null) {
                addRow(box, R.string.label_inbox_expires, DateFormatter.shared.formatShortDate(resource.redeemable.expiresAt));
            }
        }
        if (resource.referenceNumber != null) {
            addRow(box, R.string.label_inbox_reference, resource.referenceNumber);
        }
        if (resource.status != null) {
            addRow(box, R.string.label_inbox_status, resource.status);
        }
        // Quantity 1 is implied and not shown; any other value, for example 3, adds a row reading
        // "3".
        if (resource.quantity != 1) {
            addRow(box, R.string.label_inbox_quantity, Integer.toString(resource.quantity));
        }
        if (resource.sku != null && resource.sku.specialInstructions != null) {
            TextView instructions = new TextView(this);
            instructions.setText(resource.sku.specialInstructions);
            // The instructions get 16dp of space above and below, converted through dp.
            instructions.setPadding(0, dp(16), 0, dp(16));
            box.addView(instructions);
        }

        if (resource.items != null) {
            for (InboxItemResource item : resource.items) {
                // Label 0 and value null make addRow skip both; the label is then set from the
                // item's SKU name, or left empty without a SKU.
                SettingRowView row = addRow(box, 0, null);
                row.setLabelText(item.sku == null ? "" : item.sku.name);
                row.setAccessory(SettingRowView.Accessory.ARROW);
                row.setOnClickListener(v -> openItem(item));
            }
        }

        if (resource.actions != null) {
            for (InboxItemResource.Action action : resource.actions) {
                // An action without a value has nothing to open, so it gets no button.
                if (action.value == null) {
                    continue;
                }
                SubmitButton button = new SubmitButton(this);
                button.setText(action.heading);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
                params.topMargin = dp(16);
                button.setLayoutParams(params);
                // The action's type tells the dispatcher how to open its value.
                button.setOnClickListener(v -> URLDispatcher.shared.openURL(action.value, action.type, this));
                box.addView(button);
            }
        }
    }

    private SettingRowView addRow(LinearLayout box, int labelID, String value) {
        SettingRowView row = new SettingRowView(this);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));
        // 0 is the caller's way of asking for no label resource.
        if (labelID != 0) {
            row.setLabelText(getString(labelID));
        }
        if (value != null) {
            row.setLabelValue(value);
        }
        row.setAccessory(SettingRowView.Accessory.NONE);
        box.addView(row);
        return row;
    }

    private void openItem(InboxItemResource item) {
        Bundle bundle = new Bundle();
        bundle.putInt("work_order_id", workOrderID);
        bundle.putParcelable("item", dataItem);
        bundle.putParcelable("value", item);
        // With top false the child screen shows only the item's own details.
        bundle.putBoolean("top", false);

        Intent intent = new Intent(this, InboxItemActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, truncating: at density 2.75, dp(50) is
        // 137.5 and becomes 137.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
