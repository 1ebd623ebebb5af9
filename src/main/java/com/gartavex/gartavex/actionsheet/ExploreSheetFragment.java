/*
 * Shows a bottom sheet with two optional sections: a grid of POI category tiles and a list of
 * guides fed through an ExploreGuideDataSource. Tapping a category tile or a guide card reports
 * the choice to its Finish listener and dismisses the sheet, while cancelling runs the close
 * listener. openSheet refuses to show anything when both sections are empty. After layout, a
 * global-layout listener sizes the scroll area to the content height, capped at four fifths of the
 * height passed in by the caller.
 */
package com.gartavex.gartavex.actionsheet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.map.POICategories;
import com.gartavex.gartavex.data.map.POICategory;
import com.gartavex.gartavex.data.map.POIGuides;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.datasource.ExploreGuideDataSource;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.view.ComplexLayoutView;
import com.gartavex.gartavex.view.buttons.DrawableButton;
import com.gartavex.gartavex.view.buttons.RoundSVGImageView;
import com.gartavex.gartavex.view.text.LabelView;

public class ExploreSheetFragment extends BottomSheetDialogFragment {
	private Finish<DataResult> guideListener;
	private Finish<POICategory> listener;
	private Runnable closeListener;

	private POICategories categories;
	private POIGuides guides;
	private ExploreGuideDataSource guideDataSource;

	private DrawableButton close;
	private ScrollView scroll;
	private LinearLayout contents;
	private LabelView showMeLabel;
	private GridLayout grid;
	private LabelView guidesLabel;
	private ComplexLayoutView guidesView;

	private int parentHeight;
	/**
	 * Last measured height of contents, used to skip layout passes where it did not change.
	 */
	private int drawerHeight;


	/**
	 * With this constructor categories and guides stay null, so both sections are hidden and
	 * parentHeight is 0.
	 */
	public ExploreSheetFragment() {

	}

	public ExploreSheetFragment(int parentHeight, POICategories categories, POIGuides guides) {
		this.parentHeight = parentHeight;
		this.categories = categories;
		this.guides = guides;
	}

	@Override
	public void setupDialog(Dialog dialog, int style) {
		super.setupDialog(dialog, style);

		int densityDPI = getResources().getDisplayMetrics().densityDpi;

		View view = View.inflate(getContext(), R.layout.drawer_explorecategories, null);
		close = view.findViewById(R.id.close);
		close.setOnClickListener((v)->{ dismiss(); });

		scroll = view.findViewById(R.id.scroll);
		contents = view.findViewById(R.id.contents);
		showMeLabel = view.findViewById(R.id.showMeLabel);
		grid = view.findViewById(R.id.grid);
		guidesLabel = view.findViewById(R.id.guidesLabel);
		guidesView = view.findViewById(R.id.guidesView);

		// Clears any tiles from the inflated layout so the grid holds only the category tiles
		// added next.
		grid.removeAllViews();
		populateSheet();

		guideDataSource = new ExploreGuideDataSource() {
			@Override
			protected void openCard(View tile, int section, int item, DataResult result) {
				// The guide listener may be unset; the sheet is dismissed either way.
				if (guideListener != null) guideListener.success(result);
				dismiss();
			}
		};
		// With null guides the data source gets no data, and the section is hidden further down.
		if (guides != null) guideDataSource.setData(guides.guides);
		guidesView.setDataSource(guideDataSource);

		// This runs on every layout pass; setting the scroll's params triggers another pass, and
		// the equality check below stops the loop once the height settles.
		contents.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			int drawerHeight = contents.getHeight();
			if (this.drawerHeight == drawerHeight) return;
			this.drawerHeight = drawerHeight;

			// The sheet's view is placed inside the bottom-sheet container, which is what
			// BottomSheetBehavior is attached to.
			BottomSheetBehavior behavior = BottomSheetBehavior.from((View)view.getParent());
			behavior.setFitToContents(true);
			behavior.setDraggable(false);

			// Limit the scroll area to 4/5 of the parent height
			int maxHeight = parentHeight * 4 / 5;
			// Worked example: parentHeight 2000 gives 1600; contents 900 high gives a scroll of
			// 900, contents 2400 high gives 1600.
			if (maxHeight > this.drawerHeight)
				maxHeight = this.drawerHeight;

			ConstraintLayout.LayoutParams margins = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
			                                                                  maxHeight);
			scroll.setLayoutParams(margins);
		});


		// Each section is hidden when its data is null or empty, so an empty grid or guide list
		// never leaves a bare heading.
		if (categories == null || categories.categories.length == 0) {
			showMeLabel.setVisibility(View.GONE);
			grid.setVisibility(View.GONE);
		} else {
			showMeLabel.setVisibility(View.VISIBLE);
			grid.setVisibility(View.VISIBLE);
		}

		if (guides == null || guides.guides.length == 0) {
			guidesLabel.setVisibility(View.GONE);
			guidesView.setVisibility(View.GONE);
		} else {
			guidesLabel.setVisibility(View.VISIBLE);
			guidesView.setVisibility(View.VISIBLE);
		}


		dialog.setContentView(view);
	}

	private boolean shouldBeExpandible() {
		return (guides != null && guides.guides.length > 0);
	}

	private boolean shouldShowDrawer() {
		return (guides != null && guides.guides.length > 0) || (categories != null && categories.categories.length > 0);
	}

	/**
	 * Runs only when the dialog is cancelled, such as by back press or tapping outside; paths that
	 * call dismiss() directly, including the close button and tile taps, do not reach it.
	 */
	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		if (closeListener != null) closeListener.run();
		super.onCancel(dialog);
	}

	private void populateSheet() {
		if (categories == null) return;

		LayoutInflater li = LayoutInflater.from(getContext());

		// Weight 1 with width 0 makes tiles in a row share its width equally; the column count
		// comes from the layout file.
		for (POICategory cat : categories.categories) {
			View tile = li.inflate(R.layout.cell_explorecategory, null);
			ExploreCategoryCard card = new ExploreCategoryCard(tile);
			card.setPOICategory(cat);

			grid.addView(tile);
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
			params.width = 0;
			params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			tile.setLayoutParams(params);

			// Only the icon is clickable, not the whole tile.
			card.image.setOnClickListener(view -> {
				if (listener != null) listener.success(cat);
				dismiss();
			});
		}
	}

	/**
	 * Returns null without showing anything when both sections would be empty, so callers must
	 * null-check before setting listeners. Listeners set after this returns still apply, since
	 * they are read only when a tap happens.
	 */
	public static ExploreSheetFragment openSheet(int parentHeight, POICategories categories, POIGuides guides, FragmentManager fm) {
		if ((categories == null || categories.categories.length == 0) &&
			(guides == null || guides.guides.length == 0)) return null;

		ExploreSheetFragment frag = new ExploreSheetFragment(parentHeight, categories, guides);
		frag.show(fm, frag.getTag());
		return frag;
	}

	public void setCategoryListener(Finish<POICategory> listener) {
		this.listener = listener;
	}

	public void setCloseListener(Runnable listener) {
		this.closeListener = listener;
	}

	public void setGuideListener(Finish<DataResult> listener) {
		this.guideListener = listener;
	}

	/**
	 * Holds the icon and label views of one category tile; setPOICategory loads the icon from its
	 * URL and sets the title.
	 */
	private static class ExploreCategoryCard {
		private RoundSVGImageView image;
		private LabelView label;

		ExploreCategoryCard(View view) {
			image = view.findViewById(R.id.icon);
			label = view.findViewById(R.id.label);
		}

		void setPOICategory(POICategory data) {
			image.loadSVG(data.icon.getIconURL());
			label.setText(data.title);
		}
	}
}
