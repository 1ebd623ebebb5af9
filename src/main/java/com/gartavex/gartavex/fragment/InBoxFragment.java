/*
 * Shows an inbox as a row of tab buttons over a searchable, pull-to-refresh list, backed by a view
 * model scoped to this fragment. Tab definitions from the model become buttons, and picking one
 * stores the selected item back in the model, which then supplies the matching results. A
 * navigation notification can request a tab by handle before the tabs exist. That request is kept
 * in subsection and retried whenever tabs are rebuilt. Tapping a row asks the model to fetch the
 * item. The fetched pair comes back through a LiveData value that is consumed once and then opens
 * a ticket screen or an item screen. Long-press offers restore inside the archive tab and delete
 * elsewhere.
 */
package com.gartavex.gartavex.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.InboxViewModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.activity.InboxItemActivity;
import com.gartavex.gartavex.activity.InboxTicketActivity;
import com.gartavex.gartavex.data.inbox.InboxData;
import com.gartavex.gartavex.data.inbox.InboxDataItem;
import com.gartavex.gartavex.data.inbox.InboxItem;
import com.gartavex.gartavex.data.inbox.InboxTabData;
import com.gartavex.gartavex.data.inbox.InboxTicketWrapper;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.listadapter.InboxListAdapter;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.Pair;
import com.gartavex.gartavex.utils.ShoppingCartHelper;
import com.gartavex.gartavex.view.SwipeToRefresh;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.SearchView;
import com.segment.analytics.Properties;

import java.util.HashMap;

public class InBoxFragment extends BaseFragment {

    private InboxViewModel model;

    private View rootView;
    private LinearLayout tabContents;
    private SwipeToRefresh swipeToRefresh;
    private SearchView searchView;
    private HorizontalScrollView tabBar;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private InboxListAdapter listViewAdapter;
    private LabelView noDataLabel;

    /**
     * Starts empty so the selection loop in selectHandle does nothing before any tabs are built.
     */
    private SubmitButton[] tabButtons = new SubmitButton[0];
    /**
     * Handle requested by a navigation notification that has not yet been matched to a tab, with
     * "all" standing for the tab whose handle is null. It is cleared once a tab is selected by
     * name.
     */
    private String subsection = null;
    /**
     * Index of the selected tab button, with -1 meaning none. selectHandle compares against it to
     * skip reselecting the same tab.
     */
    private int selIndex = -1;

    /**
     * Decides whether a long-press offers restore or delete.
     */
    private boolean inArchiveTab = false;

    private InboxTabData tabData;

    public InBoxFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox, null);
        rootView = view;
        tabContents = view.findViewById(R.id.tabContents);
        swipeToRefresh = view.findViewById(R.id.swipeToRefresh);
        recyclerView = view.findViewById(R.id.listView);
        searchView = view.findViewById(R.id.searchView);
        tabBar = view.findViewById(R.id.tabBar);
        noDataLabel = view.findViewById(R.id.noDataLabel);
        tabContents.removeAllViews();

        // Notifications center listener
        NotificationCenter.shared.addObserver(this, "Notification.NavigateInbox", notification -> {
            HashMap<String,Object> userInfo = (HashMap<String,Object>) notification.getUserinfo();

            subsection = (String)userInfo.get("subsection");
            selectHandleByName(subsection);
        });

        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        listViewAdapter = new InboxListAdapter();
        recyclerView.setAdapter(listViewAdapter);

        listViewAdapter.setOnItemClickListener(item -> {
            // Only client profiles can open or long-press inbox rows, and taps from other profiles
            // are ignored.
            if (!ProfileStore.shared.isClient())
                return;
            // The result is not returned here but arrives later through getInboxItemData, whose
            // observer opens the item.
            model.getInboxItem(item);
        });

        listViewAdapter.setOnLongClickListener(item -> {
            if (!ProfileStore.shared.isClient())
                return;
            handleLongClick(item);
        });

        androidx.appcompat.widget.SearchView.OnQueryTextListener listener = new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Every submit and every keystroke replaces the model's query, so results follow
                // the text as it is typed.
                model.setSearchQuery(query);
                setTabBarVisibility();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                model.setSearchQuery(newText);
                setTabBarVisibility();
                return true;
            }
        };

        searchView.setOnQueryTextListener(listener);

        // set up model
        model = new ViewModelProvider(this).get(InboxViewModel.class);
        addFailureObserver(model);

        // Each stream is observed and its current value is applied straight away. Every setter
        // ignores null, so an empty model leaves the screen unchanged.
        model.getTabData().observe(getViewLifecycleOwner(), inboxTabData -> setTabData(inboxTabData));
        setTabData(model.getTabData().getValue());

        model.getResultsLiveData().observe(getViewLifecycleOwner(), inboxData -> setInboxData(inboxData));
        setInboxData(model.getResultsLiveData().getValue());

        model.getProgressLiveData().observe(getViewLifecycleOwner(), bool -> setInProgress(bool));
        setInProgress(model.getProgressLiveData().getValue());

        model.getInboxItemData().observe(getViewLifecycleOwner(), value -> openInboxItem(value));
        openInboxItem(model.getInboxItemData().getValue());

        // load
        model.runNetworkRequest();

        swipeToRefresh.setOnRefreshListener(() -> {
            model.refresh();
        });

        // Notifications center listener
        NotificationCenter.shared.addObserver(this, ShoppingCartHelper.NOTIFICATION_CART_UPDATED, notification -> {
            model.refresh();
        });

        return view;
    }

    private void setTabBarVisibility() {
        // The tab bar is shown only while the query is empty. Searching hides it, and focus is
        // kept on the search field so typing is not interrupted.
        if (searchView.getQuery().length() == 0) {
            tabBar.setVisibility(View.VISIBLE);
        } else {
            searchView.preventClearFocus();
            tabBar.setVisibility(View.GONE);
        }
    }

    private void setInProgress(Boolean bool) {
        // A null progress value counts as not refreshing, which also avoids unboxing null.
        swipeToRefresh.setRefreshing(bool == null ? false : bool);
    }

    /**
     * Rebuilds all tab buttons from scratch on each change of tab data, then restores a selection.
     * Null data is ignored and keeps the previous tabs. An empty item list clears the bar and
     * selects nothing.
     */
    private void setTabData(InboxTabData tabsData) {
        if (tabsData == null)
            return;

        tabData = tabsData;

        tabContents.removeAllViews();

        if (tabsData.items.length == 0)
            return;

        // Converts dp to pixels: densityDpi over 160. A 480 dpi screen gives 3.0, so each button
        // is 450 by 132 px with a 24 px right margin.
        float scale = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        // Create tab buttons
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int index = 0;
        tabButtons = new SubmitButton[tabsData.items.length];
        for (InboxTabData.Item item : tabsData.items) {
            View view = inflater.inflate(R.layout.cell_inbox_type, null);
            SubmitButton button = view.findViewById(R.id.button);
            button.setText(item.title);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(scale * 150), (int)(scale * 44));
            layoutParams.rightMargin = (int)(scale * 8);

            tabContents.addView(button, layoutParams);

            tabButtons[index] = button;

            // The loop index is copied to a final local so each click listener keeps its own
            // position.
            final int btnIndex = index;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectHandle(btnIndex, item);

                    Properties properties = new Properties();
                    properties.put("inbox_name", item.title);
                    properties.put("inbox_handle", item.title);

                    analyticsTrack("Select Inbox Type", properties);
                }
            });

            index += 1;
        }

        // The buttons are new, so the old selected index is reset to keep selectHandle from
        // skipping the first selection.
        selIndex = -1;
        // Priority: a pending notification subsection, then the model's previously selected
        // handle, then the first tab. For handles [null, "open", "archived"] with "archived"
        // previously selected, index 2 is chosen.
        if (subsection != null && selectHandleByName(subsection)) {
            // noop
        } else {
            String selHandle = null;

            InboxTabData.Item selItem = model.getSelectedItem();
            if (selItem != null)
                selHandle = selItem.handle;

            index = 0;

            if (selHandle != null) {
                for (int i = 0; i < tabsData.items.length; i++) {
                    InboxTabData.Item tabItem = tabsData.items[i];

                    // Tabs with a null handle never match here, so a previously selected
                    // null-handle tab falls back to index 0.
                    if (tabItem.handle != null && selHandle.contentEquals(tabItem.handle)) {
                        index = i;
                        break;
                    }
                }
            }

            selectHandle(index, tabsData.items[index]);
        }
    }

    /**
     * Returns false when tabs are not loaded or no tab matches, leaving the pending subsection in
     * place. The first matching tab wins, and "all" matches the tab whose handle is null.
     */
    private boolean selectHandleByName(String subsection) {
        if (tabData == null)
            return false;

        for (int i=0; i<tabData.items.length; i++) {
            InboxTabData.Item item = tabData.items[i];
            if ((item.handle == null && subsection.contentEquals("all")) || (item.handle != null && subsection.contentEquals(item.handle))) {
                selectHandle(i, item);
                this.subsection = null;
                return true;
            }
        }

        return false;
    }

    /**
     * Reselecting the current index is a no-op, so the model is not told again. Otherwise the
     * archive flag, the button states and the model's selected item are all updated.
     */
    private void selectHandle(int btnIndex, InboxTabData.Item item) {
        if (selIndex == btnIndex)
            return;
        selIndex = btnIndex;

        // Only a tab whose handle is exactly "archived" counts as the archive.
        inArchiveTab = item.handle != null && item.handle.contentEquals("archived");

        for (int i=0; i<tabButtons.length; i++) {
            tabButtons[i].setSelected(i == btnIndex);
        }

        model.setSelectedItem(item);
    }

    private void handleLongClick(InboxDataItem item) {
        ActionSheetBuilder builder = new ActionSheetBuilder((AppCompatActivity) getActivity());

        // The action sheet offers exactly one action besides cancel, chosen by the current tab.
        // The model performs the restore or delete.
        if (inArchiveTab) {
            builder.addButton(R.string.button_restore, () -> {
                model.restoreItem(item);
            });
        } else {
            builder.addDestructiveButton(R.string.button_delete, () -> {
                model.deleteItem(item);
            });
        }

        builder.setCancelButton(R.string.button_cancel, null);
        builder.show();
    }

    private void setInboxData(InboxData inboxData) {
        if (inboxData == null)
            return;

        listViewAdapter.setResults(inboxData);

        // The empty label follows the item count of the latest results, shown only when there are
        // none.
        if (inboxData.items.length == 0)
            noDataLabel.setVisibility(View.VISIBLE);
        else
            noDataLabel.setVisibility(View.GONE);
    }

    private void openInboxItem(Pair<InboxDataItem, InboxItem> pair) {
        if (pair == null)
            return;

        // Clearing the value marks the pair as handled, so it is not opened again when observers
        // rebind or the view is recreated. The setValue(null) call re-enters this method and
        // returns at the null check.
        model.getInboxItemData().setValue(null);

        InboxDataItem dataItem = pair.getA();
        InboxItem item = pair.getB();

        // Items with a conversation open the ticket screen and all others open the generic item
        // screen. The two screens expect differently named work order keys.
        if (item.resource != null && item.resource.conversation != null) {
            Bundle bundle = new Bundle();

            Intent intent = new Intent(getActivity(), InboxTicketActivity.class);

            InboxTicketWrapper ticketWrapper = new InboxTicketWrapper(item);

            bundle.putParcelable("ticket", ticketWrapper);
            bundle.putString("providerName", item.resource.serviceProvider.name);
            // The provider ID is passed as 0 on this path.
            bundle.putInt("providerID", 0);

            WorkOrderData workOrderData = model.getWorkOrderData().getValue();
            bundle.putInt("workOrderID", workOrderData.getId());

            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), InboxItemActivity.class);

            Bundle bundle = new Bundle();

            WorkOrderData workOrderData = model.getWorkOrderData().getValue();
            bundle.putInt("work_order_id", workOrderData.getId());
            bundle.putParcelable("item", dataItem);
            bundle.putParcelable("value", item.resource);
            bundle.putBoolean("top", true);

            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
}
