/*
 * Shows all support data as one flat list: each category row is followed by its providers, and
 * each provider row by its tickets. setResults stores the data, and rebuildTOC walks categories,
 * providers and tickets in order to build the contents array, whose entries report their Type
 * ordinal as the view type. Provider taps report the provider, and ticket taps report both the
 * ticket and the provider it was listed under.
 */
package com.gartavex.gartavex.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.inbox.InboxSupportCategory;
import com.gartavex.gartavex.data.inbox.InboxSupportData;
import com.gartavex.gartavex.data.inbox.InboxSupportProvider;
import com.gartavex.gartavex.data.inbox.InboxSupportTicket;
import com.gartavex.gartavex.listadapter.viewholders.InboxCategoryViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.InboxProviderViewHolder;
import com.gartavex.gartavex.listadapter.viewholders.InboxTicketViewHolder;

import java.util.ArrayList;

public class InboxSupportListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnViewProviderClickListener {
        public void onClickItem(InboxSupportProvider item);
    }

    /**
     * A ticket row keeps its owning provider, so this callback can report both.
     */
    public interface OnTicketClickListener {
        public void onClickItem(InboxSupportProvider provider, InboxSupportTicket ticket);
    }

    private OnViewProviderClickListener onViewProviderClickListener;
    private OnTicketClickListener onTicketClickListener;

    /**
     * The ordinals serve as view types in onCreateViewHolder, getItemViewType and
     * onBindViewHolder.
     */
    private enum Type{
        CATEGORY,
        PROVIDER,
        TICKET,
    }

    private static abstract class Common {
        abstract int type();
    }

    private static class Category extends Common {
        private final InboxSupportCategory category;
        public Category (InboxSupportCategory category){
            this.category = category;
        }
        int type() {
            return Type.CATEGORY.ordinal();
        }
    }

    private static class Provider extends Common {
        private final InboxSupportProvider provider;
        public Provider (InboxSupportProvider provider){
            this.provider = provider;
        }
        int type() {
            return Type.PROVIDER.ordinal();
        }
    }

    /**
     * Stores the provider as well, because the flat list alone does not tell which provider row a
     * ticket sits under.
     */
    private static class Ticket extends Common {
        private final InboxSupportProvider provider;
        private final InboxSupportTicket ticket;
        public Ticket (InboxSupportProvider provider, InboxSupportTicket ticket){
            this.provider = provider;
            this.ticket = ticket;
        }
        int type() {
            return Type.TICKET.ordinal();
        }
    }

    /**
     * Null until setResults runs, which getItemCount treats as zero rows.
     */
    private InboxSupportListAdapter.Common contents[];
    /**
     * Kept after setResults so that rebuildTOC can read it.
     */
    private InboxSupportData data;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == Type.CATEGORY.ordinal()) {
            View v = inflater.inflate(R.layout.cell_inbox_category, parent, false);
            return new InboxCategoryViewHolder(v);
        } else if (viewType == Type.PROVIDER.ordinal()) {
            View v = inflater.inflate(R.layout.cell_inbox_provider, parent, false);
            return new InboxProviderViewHolder(v);
        } else if (viewType == Type.TICKET.ordinal()) {
            // Tickets use the same cell layout and holder as in InboxProviderListAdapter.
            View v = inflater.inflate(R.layout.cell_inbox_ticket, parent, false);
            return new InboxTicketViewHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final InboxSupportListAdapter.Common common = contents[position];
        if (common.type() == Type.CATEGORY.ordinal()) {
            InboxCategoryViewHolder viewHolder = (InboxCategoryViewHolder) holder;
            viewHolder.setContents(((InboxSupportListAdapter.Category) common).category);
        } else if (common.type() == Type.PROVIDER.ordinal()) {
            InboxProviderViewHolder viewHolder = (InboxProviderViewHolder) holder;
            viewHolder.setContents(((InboxSupportListAdapter.Provider) common).provider);
            // The listener is read when the tap happens, so it can be set after rows are bound.
            viewHolder.setOnClickListener(v-> {
                if (onViewProviderClickListener != null) {
                    onViewProviderClickListener.onClickItem(((InboxSupportListAdapter.Provider) common).provider);
                }
            });
        } else if (common.type() == Type.TICKET.ordinal()) {
            // Cast once so the click lambda captures this row's provider and ticket together.
            InboxSupportListAdapter.Ticket ticket = (InboxSupportListAdapter.Ticket) common;
            InboxTicketViewHolder viewHolder = (InboxTicketViewHolder) holder;
            viewHolder.setContents(ticket.ticket);
            viewHolder.setOnClickListener(v-> {
                if (onTicketClickListener != null) {
                    onTicketClickListener.onClickItem(
                            ticket.provider, ticket.ticket);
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
     * Flattens depth first: a category with providers P1 (tickets A, B) and P2 (no tickets) yields
     * category, P1, A, B, P2.
     */
    private void rebuildTOC() {
        ArrayList<InboxSupportListAdapter.Common> newTOC = new ArrayList();

        // Iterates each nested list without null checks, so categories, providers and tickets must
        // all be non-null lists, though they may be empty.
        for (InboxSupportCategory category: data.categories) {
            newTOC.add(new InboxSupportListAdapter.Category(category));
            for (InboxSupportProvider provider: category.providers) {
                newTOC.add(new InboxSupportListAdapter.Provider(provider));
                for (InboxSupportTicket ticket: provider.tickets) {
                    newTOC.add(new InboxSupportListAdapter.Ticket(provider, ticket));
                }
            }
        }
        contents = newTOC.toArray(new InboxSupportListAdapter.Common[0]);
    }

    /**
     * Replaces the data, rebuilds every row and redraws the whole list.
     */
    public void setResults(InboxSupportData data_) {
        data = data_;
        rebuildTOC();
        notifyDataSetChanged();
    }

    public OnViewProviderClickListener getOnViewProviderClickListener() {
        return onViewProviderClickListener;
    }

    public void setOnViewProviderClickListener(OnViewProviderClickListener onViewProviderClickListener) {
        this.onViewProviderClickListener = onViewProviderClickListener;
    }

    public OnTicketClickListener getOnTicketClickListener() {
        return onTicketClickListener;
    }

    public void setOnTicketClickListener(OnTicketClickListener onTicketClickListener) {
        this.onTicketClickListener = onTicketClickListener;
    }
}
