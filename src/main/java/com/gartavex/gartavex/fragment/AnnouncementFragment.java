/*
 * Shows one announcement with background media, a tagline and a call-to-action, and forwards taps
 * on the whole view to an external listener. setAnnouncement may be called before or after the
 * view exists. It always stores the announcement, and onCreateView replays it once the child views
 * are found. The listener is read at tap time, so it can be set or changed after the view is
 * created.
 */
package com.gartavex.gartavex.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.GartavexMediaFile;
import com.gartavex.gartavex.data.announcements.Announcement;
import com.gartavex.gartavex.view.AnimatedImageView;
import com.gartavex.gartavex.view.text.LabelView;

public class AnnouncementFragment extends Fragment {

    private AnimatedImageView backgroundView;
    private LabelView titleLabel;
    private LabelView ctaLabel;
    private View ctaView;
    private ImageView ctaButton;

    /**
     * Kept so that an announcement set before onCreateView can be applied once the views exist.
     */
    private Announcement announcement;
    private View.OnClickListener onClickListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_announcement, container, false);
        this.backgroundView = view.findViewById(R.id.backgroundImage);
        this.titleLabel = view.findViewById(R.id.titleLabel);
        this.ctaLabel = view.findViewById(R.id.ctaLabel);
        this.ctaView = view.findViewById(R.id.blackView);
        this.ctaButton = view.findViewById(R.id.arrowImage);

        // Replays an announcement that arrived before inflation. Without this, it would never be
        // shown.
        if (this.announcement != null) {
            this.setAnnouncement(this.announcement);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looked up on each tap rather than captured, so a later setOnClickListener takes
                // effect and a null listener makes taps do nothing.
                if (onClickListener !=  null) {
                    onClickListener.onClick(view);
                }
            }
        });
        return view;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    public void setAnnouncement(Announcement announcement) {
        this.announcement = announcement;
        // titleLabel is assigned together with the other child views in onCreateView, so null here
        // means nothing is inflated yet and only the announcement is stored.
        if (this.titleLabel == null) {
            return;
        }

        this.titleLabel.setText(announcement.getTagline());
        int taglineColor = announcement.getTaglineColor();
        // A color of 0 is treated as unset and falls back to white.
        if (taglineColor != 0) {
            this.titleLabel.setTextColor(taglineColor);
        } else {
            this.titleLabel.setTextColor(Color.WHITE);
        }

        this.ctaLabel.setText(announcement.getCtaTitle());
        GartavexMediaFile hero = announcement.getMedia().get("hero");
        this.backgroundView.setMedia(hero);
        // Both call-to-action views are first made visible, undoing any hiding from an earlier
        // announcement. Then a missing link hides the arrow, and a missing link plus a missing
        // title hides the whole strip. For example, a title with no link keeps the label but
        // removes the arrow.
        this.ctaView.setVisibility(View.VISIBLE);
        this.ctaButton.setVisibility(View.VISIBLE);
        if (announcement.getCtaLink() == null) {
            this.ctaButton.setVisibility(View.GONE);
            if (announcement.getCtaTitle() == null) {
                this.ctaView.setVisibility(View.GONE);
            }
        }
    }
}
