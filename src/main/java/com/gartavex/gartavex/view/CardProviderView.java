/*
 * Fills a card layout from one search-result provider and builds the shared-element transition
 * used when the card opens another activity. setProvider looks up the child views on its first
 * call, then sets the background media and overlay tint, the logo or title, the tagline, the
 * call-to-action button, the type icon and the map pin, skipping any child that the inflated
 * layout lacks. The isFullSize flag that setProvider stores decides whether getTransitionOptions
 * offers a transition at all.
 */
package com.gartavex.gartavex.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.GartavexMediaFile;
import com.gartavex.gartavex.data.searchresult.CommonResult;
import com.gartavex.gartavex.view.images.ScaledImageView;
import com.gartavex.gartavex.view.text.LabelView;

public class CardProviderView extends FrameLayout implements StartCardView {
	private AnimatedImageView backgroundView;
	private ScaledImageView logoImage;
	private LabelView logoText;
	private LabelView titleLabel;
	private Button actionButton;
	private ImageView disclosureImage;
	private ImageView iconView;
	private LabelView titleText;
	private View blackView;
	private MapPinView mapPinView;
	private View transitionView;
	private boolean isFullSize;

	public CardProviderView(Context context) {
		super(context);
	}

	public CardProviderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardProviderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CardProviderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setProvider (CommonResult provider, boolean isFullSize) {
		// Lookup happens once, keyed on backgroundView; the layout must already be inflated, and
		// backgroundView is used without a null check.
		if (backgroundView == null) {
			backgroundView = (AnimatedImageView) findViewById(R.id.backgroundImage);
			logoImage = (ScaledImageView) findViewById(R.id.logoImage);
			logoText = (LabelView) findViewById(R.id.logoText);
			actionButton = (Button) findViewById(R.id.actionButton);
			disclosureImage = (ImageView) findViewById(R.id.disclosureImage);
			titleLabel = (LabelView) findViewById(R.id.titleLabel);
			titleText = (LabelView) findViewById(R.id.titleText);
			iconView = (ImageView) findViewById(R.id.iconView);
			blackView = findViewById(R.id.blackView);
			mapPinView = (MapPinView) findViewById(R.id.mapPinView);
			transitionView = findViewById(R.id.transitionCard);
		}

		this.isFullSize = isFullSize;

		GartavexMediaFile heroMedia = provider.getMedia ().get("hero");
		if (heroMedia == null) {
			int bgColor = provider.getBackgroundColor();
			// The media is cleared; a colour of 0 is treated as "no colour" and paints no
			// transparent background.
			backgroundView.setMedia(null);
			if (bgColor != 0) {
				backgroundView.setBackgroundColor(bgColor);
			}

			if (blackView != null) {
				blackView.setBackgroundColor(0x80000000);
			}
		} else {
			backgroundView.setMedia(heroMedia);

			// Video heroes get an opaque black overlay; images and the no-hero case get 50% black
			// (alpha 0x80).
			if (heroMedia.getType().equalsIgnoreCase("video")) {
				if (blackView != null) {
					blackView.setBackgroundColor(0xff000000);
				}
			} else {
				if (blackView != null) {
					blackView.setBackgroundColor(0x80000000);
				}
			}
		}
		if (logoImage != null && logoText != null) {
			GartavexMediaFile logoMedia = provider.getMedia().get("logo");
			// Logo media wins; without it the title is shown as text, and with no title both logo
			// views are hidden.
			if (logoMedia != null) {
				logoImage.setVisibility(VISIBLE);
				logoText.setVisibility (GONE);

				logoImage.loadUrlImage(logoMedia.getUrl());
			} else if (provider.getTitle () == null || provider.getTitle().isEmpty()) {
				logoImage.setVisibility (GONE);
				logoText.setVisibility (GONE);
			} else {
				logoImage.setVisibility(GONE);
				logoText.setVisibility(VISIBLE);
				logoText.setText(provider.getTitle());
				logoText.setTextColor(provider.getTaglineColor());
			}
		}
		if (titleLabel != null) {
			if (provider.getTagline() == null) {
				titleLabel.setVisibility(GONE);
			} else {
				titleLabel.setVisibility(VISIBLE);
				titleLabel.setText(provider.getTagline());
				titleLabel.setTextColor(provider.getTaglineColor());
			}
		}
		if (actionButton != null) {
			actionButton.setText(provider.getCtaTitle());
			actionButton.setBackgroundColor(provider.getCtaColor());
			actionButton.setTextColor(0xffffffff);
			// The button's text and colours are filled in, but it is left invisible while keeping
			// its space in the layout.
			actionButton.setVisibility (INVISIBLE);
		}
		if (disclosureImage != null) {
			disclosureImage.setVisibility (VISIBLE);
		}
		if (iconView != null) {
			int iconResID;

			// Only GUIDE has its own icon; every other type gets the default search icon.
			switch (provider.getType()) {
				case GUIDE:
					iconResID = R.drawable.ic_search_tour;
					break;

				default:
					iconResID = R.drawable.ic_search_gartavex;
					break;
			}

			Drawable icon = getResources().getDrawable(iconResID);
			iconView.setImageDrawable(icon);
		}
		if (titleText != null) {
			titleText.setText(provider.getTitle());
			titleText.setTextColor(provider.getTaglineColor());
		}
		if (mapPinView != null) {
			String iconType = provider.getIconType();
			if (iconType == null) {
				mapPinView.setVisibility(GONE);
			} else {
				mapPinView.setVisibility (VISIBLE);

				// "svg" passes the icon as is, "number" draws it as an index in the icon colour,
				// and any other type draws an empty index in that colour.
				if (iconType.equalsIgnoreCase("svg")) {
					mapPinView.setIcon(provider.getIcon());
				} else if (iconType.equalsIgnoreCase("number")) {
					mapPinView.setIndexIcon(provider.getIcon(), provider.getIconColor());
				} else {
					mapPinView.setIndexIcon("", provider.getIconColor());
				}
			}
		}
	}

	@Override
	public ActivityOptions getTransitionOptions (Activity activity) {
		// Compact cards return null, so the caller gets no scene transition.
		if (!isFullSize) {
			return null;
		}

		Pair transitionCard = new Pair(getTransitionView(R.id.transitionCard, "transitionCard"), "transitionCard");
		ActivityOptions options;
		if (actionButton != null) {
			// The disclosure image, not the button, is tagged "actionButton", so the next screen's
			// button animates from it.
			Pair disclosurePair = new Pair(getTransitionView(R.id.disclosureImage, "actionButton"), "actionButton");
			options = ActivityOptions.makeSceneTransitionAnimation(activity, transitionCard, disclosurePair);
		} else {
			options = ActivityOptions.makeSceneTransitionAnimation(activity, transitionCard);
		}

		return options;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public View getTransitionView (int resID, String transitionName) {
		View view = findViewById (resID);
		view.setTransitionName (transitionName);

		return view;
	}
}
