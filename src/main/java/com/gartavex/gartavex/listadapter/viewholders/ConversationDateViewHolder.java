/*
 * Binds a date separator row of the community list, writing the row's text into the single
 * contents label; no formatting happens here.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.CommunityListAdapter;
import com.gartavex.gartavex.view.text.LabelView;

public class ConversationDateViewHolder extends RecyclerView.ViewHolder
{
    private LabelView message;

    public ConversationDateViewHolder(View itemView)
    {
        super(itemView);

        message = (LabelView)itemView.findViewById(R.id.contents);
    }

    public void setContents(CommunityListAdapter.DateRow item)
    {
        message.setText(item.getText());
    }
}
