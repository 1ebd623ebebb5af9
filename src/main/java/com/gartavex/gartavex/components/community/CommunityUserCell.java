/*
 * Inflates a user row whose image and name come from a UserProfile.
 */
package com.gartavex.gartavex.components.community;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * User Cell for Display
 */
public class CommunityUserCell {

    private View rootView;
    private BorderedImageView userImage;
    private LabelView userName;

    /**
     * Constructor
     */
    public CommunityUserCell(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.cell_community_user, null);
        userImage = rootView.findViewById(R.id.userImage);
        userName = rootView.findViewById(R.id.userName);
    }

    public View getRootView() {return rootView;}

    /**
     * Set A User
     */
    public void setUserProfile(UserProfile userProfile) {
        // The avatar URL is handed to loadUrlImage, and the name shown is the abbreviated form
        // from the profile.
        userImage.loadUrlImage(userProfile.getAvatar());
        userName.setText(userProfile.getAbbreviatedName());
    }
}
