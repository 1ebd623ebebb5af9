/*
 * Shows a ChatListAdapter.DateRow by putting the row's getText() into the LabelView with id
 * contents. The view is found once in the constructor and reused on every rebind.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.ChatListAdapter;
import com.gartavex.gartavex.view.text.LabelView;

public class ChatDateViewHolder extends RecyclerView.ViewHolder {
    private LabelView message;

    public ChatDateViewHolder(@NonNull View itemView) {
        super(itemView);
        message = itemView.findViewById(R.id.contents);
    }

    public void setContents(ChatListAdapter.DateRow content) {
        message.setText(content.getText());
    }
}
