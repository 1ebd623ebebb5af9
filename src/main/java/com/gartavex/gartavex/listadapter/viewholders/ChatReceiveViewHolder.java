/*
 * Extends the sender message cell with an avatar. setContents first lets ChatSendViewHolder bind
 * the shared fields, then shows or hides the BorderedImageView with id roundImageView based on the
 * row's avatar URL.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.ChatListAdapter;
import com.gartavex.gartavex.view.images.BorderedImageView;

public class ChatReceiveViewHolder extends ChatSendViewHolder {
    private TextView message;
    private BorderedImageView avatar;

    public ChatReceiveViewHolder(@NonNull View itemView) {
        super(itemView);
        message = itemView.findViewById(R.id.contents);
        avatar = itemView.findViewById(R.id.roundImageView);
    }

    public void setContents(ChatListAdapter.ReceiveRow content) {
        super.setContents(content);

        String url = content.getAvatarURL();
        // A null URL hides the avatar with GONE, so the cell lays out without its space. The value
        // SystemUser, in any letter case, loads a bundled drawable instead of fetching a URL.
        if(url != null) {
            avatar.setVisibility(View.VISIBLE);
            if(url.equalsIgnoreCase("SystemUser")) {
                avatar.loadResourceImage(R.drawable.ic_system_user);
            } else {
                avatar.loadUrlImage(url);
            }
        } else {
            avatar.setVisibility(View.GONE);
        }
    }
}
