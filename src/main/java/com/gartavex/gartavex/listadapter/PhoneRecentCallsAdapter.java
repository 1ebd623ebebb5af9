/*
 * Feeds a RecyclerView with call records, optionally followed by one bottom-marker row. For each
 * position, getItemViewType picks a marker row past the end of the records, a voicemail row when
 * voicemail handling is on and the record has a voicemail, or a plain call row. onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it and wires listeners that forward to
 * the optional item, long-click and play handlers. The records and the marker flag change only
 * through updateList or clearList, and both redraw the whole list.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.rpn.CallRecord;
import com.gartavex.gartavex.listadapter.viewholders.BottomMarkerViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.PhoneRecentCallsViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.PhoneVoicemailViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PhoneRecentCallsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_LAST_ITEM = 0;
    private static final int TYPE_PHONE_ITEM = 1;
    private static final int TYPE_VOICE_MAIL_ITEM = 2;

    /**
     * When true, getItemCount adds one row after the records: with 3 records that makes 4 rows,
     * and position 3 becomes a TYPE_LAST_ITEM marker with id NO_ID.
     */
    private boolean hasLastItem = true;

    /**
     * Read only in getItemViewType; handleVoicemail does not notify, so rows already laid out keep
     * their type until the list is next refreshed.
     */
    private boolean voicemailFlag = false;

    private List<CallRecord> records = new ArrayList<>();

    private OnItemClickHandler onItemClick;
    private OnPlayClickHandler onPlayClick;
    private OnLongClickHandler onLongClick;

    public PhoneRecentCallsAdapter() {
        super();
        // Stable ids come from getItemId, so RecyclerView matches rows across notifyDataSetChanged
        // by each record's id.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if ( viewType == TYPE_PHONE_ITEM ) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_phone_recent, parent, false);
            return new PhoneRecentCallsViewHolder(view);
        }
        if ( viewType == TYPE_VOICE_MAIL_ITEM ) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_phone_voicemail, parent, false);
            return new PhoneVoicemailViewHolder(view);
        }
        // Any other view type, which getItemViewType only produces as TYPE_LAST_ITEM, gets the
        // bottom marker cell.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bottom_marker, parent, false);
        return new BottomMarkerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Marker holders match neither branch and are left unbound, which matters because their
        // position lies beyond records and would fail records.get.
        if ( holder instanceof PhoneRecentCallsViewHolder ) {
            PhoneRecentCallsViewHolder callsHolder = (PhoneRecentCallsViewHolder) holder;
            CallRecord record = records.get(position);
            callsHolder.setCallRecord(record);
            // The lambda captures this record, so a click reports the data bound here until the
            // holder is rebound.
            holder.itemView.setOnClickListener(v -> {
                if (onItemClick != null) {
                    onItemClick.onClickItem(holder, record);
                }
            });
        }
        else {
            if ( holder instanceof PhoneVoicemailViewHolder) {
                PhoneVoicemailViewHolder vmHolder = (PhoneVoicemailViewHolder) holder;
                CallRecord record = records.get(position);
                vmHolder.setCallRecord(record);
                holder.itemView.setOnClickListener(v -> {
                    if (onItemClick != null) {
                        onItemClick.onClickItem(holder, record);
                    }
                });
                // The long press is consumed only when a handler is set; returning false otherwise
                // leaves the event to the view's default handling.
                holder.itemView.setLongClickable(true);
                holder.itemView.setOnLongClickListener( v -> {
                    if (onLongClick != null) {
                        onLongClick.onLongClick(vmHolder, record);
                        return true;
                    }
                    return false;
                });
                // The play button has its own listener, separate from the row click, so tapping it
                // reports a play request rather than an item click.
                vmHolder.playButton.setOnClickListener(v -> {
                    if ( onPlayClick != null) {
                        onPlayClick.onClickPlay(vmHolder, record);
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Checked before records.get so that the extra marker position never indexes past the
        // list.
        if ( position >= records.size() )
            return TYPE_LAST_ITEM;

        CallRecord cc = records.get(position);
        if ( voicemailFlag && cc.voicemail != null)
            return TYPE_VOICE_MAIL_ITEM;

        return TYPE_PHONE_ITEM;
    }

    public OnItemClickHandler getOnItemClick() {
        return onItemClick;
    }

    public void setOnItemClick(OnItemClickHandler onItemClick) {
        this.onItemClick = onItemClick;
    }

    public PhoneRecentCallsAdapter.OnPlayClickHandler getOnPlayClick() {
        return onPlayClick;
    }

    public void setOnPlayClick(PhoneRecentCallsAdapter.OnPlayClickHandler onPlayClick) {
        this.onPlayClick = onPlayClick;
    }

    public OnLongClickHandler getOnLongClick() {
        return onLongClick;
    }

    public void setOnLongClick(PhoneRecentCallsAdapter.OnLongClickHandler onLongClick) {
        this.onLongClick = onLongClick;
    }

    @Override
    public int getItemCount() {
        return records.size() + (hasLastItem ? 1 : 0);
    }


    @Override
    public long getItemId( int position ) {
        // The marker row has no record, so it reports NO_ID instead of a record id.
        if ( position >= records.size() )
            return RecyclerView.NO_ID;
        return records.get(position).id;
    }

    public int getRecordCount() {
        return records.size();
    }

    public boolean isHasLastItem() {
        return hasLastItem;
    }

    public void clearList() {
        // Resetting to true keeps the marker row, so a cleared list still shows exactly one row.
        hasLastItem = true;

        records.clear();
        notifyDataSetChanged();
    }

    public void handleVoicemail( boolean vmflag ) {
        voicemailFlag = vmflag;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to calllist are not seen.
     * lastItem decides whether the marker row follows.
     */
    public void updateList( List<CallRecord> calllist, boolean lastItem ) {
        records.clear();
        records.addAll(calllist);
        hasLastItem = lastItem;
        notifyDataSetChanged();
    }

    public interface OnItemClickHandler {
        void onClickItem(RecyclerView.ViewHolder holder, CallRecord record);
    }

    public interface OnLongClickHandler {
        void onLongClick( RecyclerView.ViewHolder holder, CallRecord record);
    }

    public interface OnPlayClickHandler {
        void onClickPlay( RecyclerView.ViewHolder holder, CallRecord record );
    }
}
