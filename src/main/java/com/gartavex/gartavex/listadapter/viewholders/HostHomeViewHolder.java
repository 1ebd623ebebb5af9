/*
 * Binds the header row of a host's home list: a round profile button showing the user's
 * abbreviation, a welcome line built from a localized greeting plus a name, and a date label. The
 * adapter supplies data through setName and setToday and wires the profile tap through
 * setProfileOnClickListener. The holder keeps only view references and stores no profile data.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.view.buttons.RoundTextButton;
import com.gartavex.gartavex.view.text.LabelView;

public class HostHomeViewHolder extends RecyclerView.ViewHolder {
    private LabelView welcomeName;
    private LabelView dateLabel;
    private RoundTextButton profileButton;

    public HostHomeViewHolder(@NonNull View itemView) {
        super(itemView);
        this.welcomeName = itemView.findViewById(R.id.welcomeName);
        this.dateLabel = itemView.findViewById(R.id.todayDate);
        this.profileButton = itemView.findViewById(R.id.profileButton);
    }

    public void setName(UserProfile userProfile) {

        // When the profile has no abbreviation, the button falls back to the fixed text "Pr", so
        // it never shows null.
        String abbreviation = userProfile.getAbbreviation();
        if (abbreviation == null) {
            abbreviation = "Pr";
        }
        profileButton.setText(abbreviation);
        profileButton.setText(abbreviation);

        StringBuilder message = new StringBuilder();
        message.append(itemView.getContext().getResources().getString(R.string.label_welcome));

        // The first name takes priority, and the last name is used only when the first name is
        // null or empty. For example, a first name of "" and a last name of "Ng" give the greeting
        // followed by " Ng". If both are empty, the greeting stands alone with no trailing space.
        String firstName = userProfile.getFirstName();
        if (firstName != null && firstName.length() >= 1) {
            message.append(' ');
            message.append(firstName);
        }
        else {
            String lastName = userProfile.getLastName();
            if (lastName != null && lastName.length() >= 1) {
                message.append(' ');
                message.append(lastName);

            }
        }

        welcomeName.setText(message);
    }

    public void setToday(String text) {
        dateLabel.setText(text);
    }

    public void setProfileOnClickListener(View.OnClickListener onClickListener) {
        profileButton.setOnClickListener(onClickListener);
    }

}
