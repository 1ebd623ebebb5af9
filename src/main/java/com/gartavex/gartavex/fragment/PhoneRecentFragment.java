/*
 * Shows a paged list of call records, with a two-tab segment that switches the view model between
 * missed calls and all calls. onCreateView wires the segment, the adapter and the scroll and data
 * observers, then observes the model's call-log and profile LiveData and also applies each current
 * value at once. Scrolling or an adapter change runs testAtLast, which asks the model for the next
 * page once a row past the last record is visible, and toggles the empty label. Tapping a row
 * opens an action sheet to copy or call the number. Calling needs the contact helper, which is
 * built only after a profile arrives.
 */
package com.gartavex.gartavex.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.PhoneRecentCallsModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.activity.BaseNetworkActivity;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.rpn.CallRecord;
import com.gartavex.gartavex.listadapter.PhoneRecentCallsAdapter;
import com.gartavex.gartavex.utils.ClientContact;
import com.gartavex.gartavex.view.phonenumber.PhoneFormatUtils;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.MultiSelectSegmentView;
import com.segment.analytics.Properties;

import java.util.HashSet;

public class PhoneRecentFragment extends BaseFragment {
    private static final int MISSED_TAB = 0;

    private PhoneRecentCallsModel model;
    private ClientContact clientContact;

    private View rootView;
    private RecyclerView listView;
    private Layout listViewManager;
    private PhoneRecentCallsAdapter listViewAdapter;

    private MultiSelectSegmentView segments;
    private LabelView noCallsFound;

    //region Fragment
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_phone_recent, null);

        listView = rootView.findViewById(R.id.listView);

        segments = rootView.findViewById(R.id.fieldSegment);
        segments.setMultiSelect(false);
        noCallsFound = rootView.findViewById(R.id.noCallsFound);
        noCallsFound.setVisibility(View.GONE);

        // Tab order matters: index 0 must stay "Missed" because MISSED_TAB and updateList treat
        // index 0 as the missed filter.
        String[] tabs = new String[]{"Missed", "All"};
        segments.setItems(tabs);
        // Preselects index 0 so the segment matches the updateList(MISSED_TAB) call made further
        // down.
        HashSet<Integer> set = new HashSet<>();
        set.add(MISSED_TAB);
        segments.setSelect(set);
        segments.setOnSelectListener(view -> {
            // The listener acts only when exactly one index is selected; an empty or multiple
            // selection leaves the filter unchanged.
            Integer[] sels = view.getSelect().toArray(new Integer[0]);
            if (sels.length == 1) {
                updateList(sels[0]);
            }
        });

        // The provider is scoped to this fragment, so the same model and its loaded pages outlive
        // a recreated view.
        model = new ViewModelProvider(this).get(PhoneRecentCallsModel.class);
        addFailureObserver(model);

        listView.setHasFixedSize(true);
        listViewManager = new Layout(getContext());
        listView.setLayoutManager(listViewManager);
        listViewAdapter = new PhoneRecentCallsAdapter();
        listView.setAdapter(listViewAdapter);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                testAtLast();
            }
        });

        listViewAdapter.setOnItemClick(new PhoneRecentCallsAdapter.OnItemClickHandler() {
            @Override public void onClickItem(RecyclerView.ViewHolder holder, CallRecord record) {
                doCall(record);
            }
        });

        listViewAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                super.onChanged();
                testAtLast();
            }
        });

        // The current value is applied right after observing, so a page the model already holds
        // fills the adapter straight away.
        model.getCallLogLiveData().observe(getViewLifecycleOwner(), data -> updateCallList(data));
        updateCallList(model.getCallLogLiveData().getValue());

        // Sets the default missed filter and sends its analytics event.
        updateList(MISSED_TAB);

        // The request starts only after the observers are attached, so its result reaches the
        // adapter.
        model.runNetworkRequest();

        model.getUserProfileLiveData().observe(getViewLifecycleOwner(), data -> updateUserProfile(data));
        updateUserProfile(model.getUserProfileLiveData().getValue());

        return rootView;
    }

    private void updateList(int index) {
        // Returns early if the segment listener fires before the model exists. Index 0 maps to the
        // missed filter and any other index, such as 1 for "All", clears it.
        if (model == null) {
            return;
        }
        analyticsTrack(
            index == MISSED_TAB
                ? "Host Recent Calls - Missed"
                : "Host Recent Calls - All"
        );
        model.setMissedFilter(index == MISSED_TAB);
    }

    private void testAtLast() {
        // With 20 records, positions 0 to 19 are records, so the load fires only when position 20
        // or later is visible. With no rows, findLastVisibleItemPosition returns -1
        // (RecyclerView.NO_POSITION), which is below 0, so nothing loads.
        if (listViewManager.findLastVisibleItemPosition() >= listViewAdapter.getRecordCount()) {
            model.loadNextPage();
        }
        if (listViewAdapter.getItemCount() == 0) {
            noCallsFound.setVisibility(View.VISIBLE);
        } else {
            noCallsFound.setVisibility(View.GONE);
        }
    }

    private void updateUserProfile(UserProfile data) {
        if (data != null) {
            // The helper is built once, on the first non-null profile; later profile values do not
            // replace it.
            if (clientContact == null) {
                clientContact = new ClientContact((BaseNetworkActivity) getActivity());
                clientContact.setHostProfile(model.getUserProfileLiveData().getValue());
            }
        }
    }

    private void updateCallList(PhoneRecentCallsModel.PageData data) {
        if (data == null) {
            return;
        }
        // The second argument is true while atEnd is false, telling the adapter more pages may
        // follow.
        listViewAdapter.updateList(data.data, !data.atEnd);
    }

    private void doCall(CallRecord cr) {
        ActionSheetBuilder builder = new ActionSheetBuilder((AppCompatActivity) getActivity());
        String phone = cr.getReturnNumber();
        String phoneFormatted = PhoneFormatUtils.formatE164(phone);
        // A non-empty caller ID becomes the title with the formatted number as subtitle; otherwise
        // the formatted number is the title.
        if (cr.callerID != null && !cr.callerID.isEmpty()) {
            builder.setTitle(cr.callerID);
            builder.setSubtitle(phoneFormatted);
        } else {
            builder.setTitle(phoneFormatted);
        }
        builder.addButton(R.string.action_button_copy_number, new ActionSheetBuilder.OnClickListener() {
            @Override
            public void onClick() {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clipboard gets the raw return number, not the E.164-formatted text shown in
                // the sheet.
                ClipData clip = ClipData.newPlainText("Phone Number", phone);
                clipboard.setPrimaryClip(clip);

                Properties props = new Properties();
                props.putValue("number", phone);
                analyticsTrack("Host Recent Calls - Copy", props);

                Toast toast = Toast.makeText(getActivity(), R.string.rpn_number_copied, Toast.LENGTH_LONG);
                toast.show();
            }
        });

        builder.addButton(R.string.action_button_call_number, new ActionSheetBuilder.OnClickListener() {
            @Override public void onClick() {
                callNumber(cr);
            }
        });
        builder.setCancelButton(R.string.button_cancel, null);
        builder.show();
    }

    private void callNumber(CallRecord cr) {
        // Does nothing until updateUserProfile has created the contact helper, so a tap made
        // before the profile loads places no call.
        if (clientContact == null) {
            return;
        }
        String phone = cr.getReturnNumber();

        Properties props = new Properties();
        props.putValue("number", phone);
        analyticsTrack("Host Recent Calls - Call", props);

        clientContact.startPhoneCallWithNumber(phone);
    }
    //endregion

    //region Classes
    private static class Layout extends LinearLayoutManager {
        public Layout(Context context) {
            super(context);
        }
    }
    //endregion
}
