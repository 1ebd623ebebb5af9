/*
 * Lists one support provider's tickets: a title row, the open tickets, a row for starting a new
 * ticket, and, when any ticket is closed, a second title followed by the closed tickets.
 * setResults stores the provider, and rebuildTOC flattens it into the contents array, whose
 * entries report their Type ordinal as the view type. Ticket rows and the new-ticket row pass taps
 * to optional listeners, which are read at tap time.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.inbox.InboxSupportProvider;
import com.gartavex.gartavex.data.inbox.InboxSupportTicket;
import com.gartavex.gartavex.data.inbox.InboxTicket;
import com.gartavex.gartavex.listadapter.viewholders.InboxProviderNewTicketViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.InboxProviderTitleViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.InboxTicketViewHolder;

import java.util.ArrayList;

public class InboxProviderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnTicketClickListener {
        public void onClickItem(InboxSupportTicket item);
    }

    public interface OnNewTicketClickListener {
        /**
         * Carries no argument, since the new-ticket row has no data of its own.
         */
        public void onClickItem();
    }

    private OnTicketClickListener onTicketClickListener;
    private OnNewTicketClickListener onNewTicketClickListener;

    /**
     * The ordinals double as RecyclerView view types and are matched in onCreateViewHolder and
     * onBindViewHolder.
     */
    private enum Type{
        TITLE,
        TICKET,
        NEW_TICKET,
    }

    private static abstract class Common {
        abstract int type();
    }

    private static class Title extends Common {
        /**
         * A string resource id, passed as is to the title holder.
         */
        private final int stringID;
        public Title(int stringID) {
            this.stringID = stringID;
        }
        int type() {
            return Type.TITLE.ordinal();
        }
    }

    private static class Ticket extends Common {
        private final InboxSupportTicket ticket;
        public Ticket (InboxSupportTicket ticket){
            this.ticket = ticket;
        }
        int type() {
            return Type.TICKET.ordinal();
        }
    }

    /**
     * A marker row with no data; only its type matters.
     */
    private static class NewTicket extends Common {
        public NewTicket() { }
        int type() {
            return Type.NEW_TICKET.ordinal();
        }
    }

    /**
     * Null before the first setResults, which gives a count of zero.
     */
    private InboxProviderListAdapter.Common contents[];
    private InboxSupportProvider data;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == Type.TITLE.ordinal()) {
            View v = inflater.inflate(R.layout.cell_inbox_provider_title, parent, false);
            return new InboxProviderTitleViewHolder(v);
        } else if (viewType == Type.NEW_TICKET.ordinal()) {
            View v = inflater.inflate(R.layout.cell_inbox_provider_new, parent, false);
            return new InboxProviderNewTicketViewHolder(v);
        } else if (viewType == Type.TICKET.ordinal()) {
            View v = inflater.inflate(R.layout.cell_inbox_ticket, parent, false);
            return new InboxTicketViewHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each row is checked by type and cast to the matching subclass; its holder was created
        // for that same type through getItemViewType.
        final InboxProviderListAdapter.Common common = contents[position];
        if (common.type() == Type.TITLE.ordinal()) {
            InboxProviderTitleViewHolder viewHolder = (InboxProviderTitleViewHolder) holder;
            viewHolder.setContents(((InboxProviderListAdapter.Title) common).stringID);
        } else if (common.type() == Type.NEW_TICKET.ordinal()) {
            InboxProviderNewTicketViewHolder viewHolder = (InboxProviderNewTicketViewHolder) holder;
            viewHolder.setOnClickListener(v-> {
                if (onNewTicketClickListener != null) {
                    onNewTicketClickListener.onClickItem();
                }
            });
        } else if (common.type() == Type.TICKET.ordinal()) {
            InboxTicketViewHolder viewHolder = (InboxTicketViewHolder) holder;
            viewHolder.setContents(((InboxProviderListAdapter.Ticket) common).ticket);
            // The ticket is read from the row captured at bind time, so a recycled holder reports
            // the ticket it currently shows.
            viewHolder.setOnClickListener(v-> {
                if (onTicketClickListener != null) {
                    onTicketClickListener.onClickItem(((InboxProviderListAdapter.Ticket) common).ticket);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return contents[position].type();
    }

    @Override
    public int getItemCount() {
        if (contents == null) return 0;
        return contents.length;
    }

    /**
     * Two passes over the tickets keep each group in the provider's order. For example, T1 open,
     * T2 closed and T3 open give: title open, T1, T3, new ticket, title closed, T2.
     */
    private void rebuildTOC() {
        ArrayList<InboxProviderListAdapter.Common> newTOC = new ArrayList();

        // With no provider or no ticket list, contents stay empty and nothing is shown, not even
        // the title or the new-ticket row.
        if (data !=null && data.tickets != null) {
            newTOC.add(new InboxProviderListAdapter.Title(R.string.inbox_open_tickets));
            // Records whether the closed section is needed, so the second pass and its title are
            // skipped when every ticket is open.
            boolean showClosed = false;
            for (InboxSupportTicket ticket: data.tickets) {
                if (ticket.state == InboxTicket.TicketState.CLOSED) {
                    showClosed = true;
                } else {
                    newTOC.add(new InboxProviderListAdapter.Ticket(ticket));
                }
            }
            // Inside this block, the new-ticket row follows the open tickets even when there are
            // none.
            newTOC.add(new InboxProviderListAdapter.NewTicket());
            if (showClosed) {
                newTOC.add(new InboxProviderListAdapter.Title(R.string.inbox_closed_tickets));
                for (InboxSupportTicket ticket: data.tickets) {
                    if (ticket.state == InboxTicket.TicketState.CLOSED) {
                        newTOC.add(new InboxProviderListAdapter.Ticket(ticket));
                    }
                }
            }
        }
        contents = newTOC.toArray(new InboxProviderListAdapter.Common[0]);
    }

    /**
     * Replaces the provider and rebuilds all rows before a full refresh, since whole sections can
     * appear or vanish.
     */
    public void setResults(InboxSupportProvider data_) {
        data = data_;
        rebuildTOC();
        notifyDataSetChanged();
    }

    public OnNewTicketClickListener getOnNewTicketClickListener() {
        return onNewTicketClickListener;
    }

    public void setOnNewTicketClickListener(OnNewTicketClickListener onNewTicketClickListener) {
        this.onNewTicketClickListener = onNewTicketClickListener;
    }

    public OnTicketClickListener getOnTicketClickListener() {
        return onTicketClickListener;
    }

    public void setOnTicketClickListener(OnTicketClickListener onTicketClickListener) {
        this.onTicketClickListener = onTicketClickListener;
    }
}
