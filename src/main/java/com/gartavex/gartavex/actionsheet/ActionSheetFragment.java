/*
 * Builds a bottom-sheet dialog from an ActionSheetBuilder: title and subtitle labels are hidden
 * when null, each listed button is inflated in order, and a cancel button is appended last when a
 * cancel title exists. Any button tap runs its listener, if set, and then dismisses the sheet.
 */
package com.gartavex.gartavex.actionsheet;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;

public class ActionSheetFragment extends BottomSheetDialogFragment {
	private ActionSheetBuilder data;
	
	/**
	 * Created only from the builder's show; the builder is read once during setupDialog.
	 */
	protected ActionSheetFragment(ActionSheetBuilder data) {
		this.data = data;
	}
	
	@Override
	public void setupDialog(Dialog dialog, int style) {
		super.setupDialog(dialog, style);
		
		int densityDPI = getResources().getDisplayMetrics().densityDpi;
		// DENSITY_DEFAULT is 160, so on a 480 dpi screen the factor is 3 and the sizes below
		// become 72, 24 and 132 pixels.
		float dpiFactor = ((float)densityDPI/DisplayMetrics.DENSITY_DEFAULT);
		
		int margin = (int)(24 * dpiFactor);
		int vmargin = (int)(8 * dpiFactor);
		int buttonHeight = (int)(44 * dpiFactor);
		
		View view = View.inflate(getContext(), R.layout.fragment_actionsheet, null);
		
		LabelView title = view.findViewById(R.id.title);
		// A null title hides the label; an empty string still shows it.
		if (data.getTitle() == null) {
			title.setVisibility(View.GONE);
		} else {
			title.setText(data.getTitle());
		}
		LabelView subtitle = view.findViewById(R.id.subtitle);
		String subtitleText = data.getSubtitle();
		if (subtitleText == null) {
			subtitle.setVisibility(View.GONE);
		} else {
			subtitle.setText(subtitleText);
		}
		
		ViewGroup contents = view.findViewById(R.id.contents);
		
		for (final ActionSheetBuilder.ButtonData bdata : data.getButtonList()) {
			View button;
			
			if (bdata.isDestructive()) {
				button = View.inflate(getContext(), R.layout.cell_actiondestructivebutton, null);
			} else {
				button = View.inflate(getContext(), R.layout.cell_actionbutton, null);
			}
			
			
			
			// The view is attached first and then given LinearLayout params with a fixed height,
			// which replace whatever the inflated layout requested.
			contents.addView(button);
			LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			                                                                  buttonHeight);
			// No top margin: spacing between buttons comes from each one's bottom margin.
			margins.setMargins(margin, 0, margin, vmargin);
			button.setLayoutParams(margins);
			
			SubmitButton sb = button.findViewById(R.id.button);
			sb.setText(bdata.getTitle());
			
			final ActionSheetBuilder.OnClickListener listener = bdata.getListener();
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A null listener is allowed; the tap still dismisses.
					if (listener != null) listener.onClick();
					dismiss();
				}
			});
		}
		
		if (data.getCancelTitle() != null) {
			View button;
			button = View.inflate(getContext(), R.layout.cell_actioncancelbutton, null);
			
			contents.addView(button);
			
			LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			                                                                  buttonHeight);
			// The cancel button also gets a top margin, leaving a double gap above it compared
			// with the buttons before it.
			margins.setMargins(margin, vmargin, margin, vmargin);
			button.setLayoutParams(margins);
			
			SubmitButton sb = button.findViewById(R.id.button);
			sb.setText(data.getCancelTitle());
			
			final ActionSheetBuilder.OnClickListener cancel = data.getCancelListener();
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (cancel != null) cancel.onClick();
					dismiss();
				}
			});
		}
		
		// Drops the builder once the views are built; the listeners stay reachable through the
		// final locals captured by the click handlers.
		data = null;
		
		dialog.setContentView(view);
	}
}
