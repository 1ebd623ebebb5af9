/*
 * Shows one modal onboarding page on its own screen. The page controller and engine are taken from
 * the OnboardingDataCache stash named by the "id" extra. The page is started with an inline
 * delegate that sends picker requests to activities for result, and each applied result writes
 * into the saved picker view and calls the controller's refreshNext. Every call to finish returns
 * RESULT_OK carrying the stash id, so the opening screen can drop the stash entry.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCitizenshipPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCityPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCompactFieldPicker;
import com.gartavex.gartavex.data.onboarding.components.OnboardingDependentsPickerComponent;
import com.gartavex.gartavex.models.onboarding.OnboardingEngine;
import com.gartavex.gartavex.models.onboarding.OnboardingPageController;
import com.gartavex.gartavex.models.onboarding.OnboardingPickerDelegate;
import com.gartavex.gartavex.utils.OnboardingDataCache;
import com.gartavex.gartavex.view.onboarding.OnboardingCompactPickerView;
import com.gartavex.gartavex.view.onboarding.OnboardingPickerButtonView;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.ArrayList;

public class OnboardingModalActivity
	extends BaseNetworkActivity
{
	private LabelView title;
	private FrameLayout layout;
	private OnboardingCompactPickerView currentPickerView;
	private OnboardingCompactFieldPicker currentFieldPicker;
	private OnboardingPickerButtonView pickerButtonView;
	private OnboardingPageController pageController;
	private OnboardingEngine engine;
	/**
	 * The stash id, kept so finish can send it back as "inStash".
	 */
	private String inIdent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onboardingmodal);
		title = findViewById(R.id.title);
		layout = findViewById(R.id.contentView);
		inIdent = getIntent().getExtras().getString("id");
		OnboardingDataCache.InData idcData = OnboardingDataCache.shared.getInStash(inIdent);
		// If the stash has no entry, the screen stays empty and pageController stays null.
		if (idcData == null) return;

		pageController = idcData.getPage();
		engine = idcData.getEngine();

		String tstr = pageController.currentPage().getModalName();
		// Used when the page has no modal name.
		if (tstr == null) tstr = "Onboarding";
		title.setText(tstr);

		// Unlike the main screen, this one starts the page with the activity context and true. The
		// delegate forwards each call to this activity, and pageDone closes the screen.
		View view = idcData.getPage().start(this, true, new OnboardingPickerDelegate() {
			@Override
			public void runPicker(@NonNull OnboardingCompactPickerView v, @NonNull OnboardingCompactFieldPicker p) {
				doRunPicker(v, p);
			}

			@Override
			public void runCityPicker(@NonNull OnboardingPickerButtonView v,
									  @NonNull OnboardingCityPickerComponent c){
				doRunCityPicker(v, c);
			}

			@Override
			public void runCitizenshipPicker(@NonNull OnboardingPickerButtonView v,
								  @NonNull OnboardingCitizenshipPickerComponent c){
				doRunCitizenshipPicker(v, c);
			}

			@Override
			public void runDependentsPicker(@NonNull OnboardingPickerButtonView v,
                                           @NonNull OnboardingDependentsPickerComponent c){
				doRunDependentsPicker(v, c);
			}

			@Override
			public void requiredContentsChanged() {
				handleRequiredContentsChanged();
			}

			@Override
			public void pageDone() {
				finish();
			}
		});
		// Full width, height following the page's content.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(view, params);
		// onCreate runs only after the page view is attached, the same order the main screen uses.
		pageController.onCreate();
	}

	@Override
	public void finish() {
		// The result is set before super.finish so it reaches the opener.
		Intent intent = new Intent();
		intent.putExtra("inStash", inIdent);
		setResult(RESULT_OK, intent);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the stash may have been empty, leaving no page controller
		if (pageController != null) pageController.onDestroy();
	}

	/**
	 * Builds the same selector bundle as the main screen's runPicker; the views are saved even
	 * when the words list is null.
	 */
	public void doRunPicker(@NonNull OnboardingCompactPickerView pickerView, @NonNull OnboardingCompactFieldPicker fieldPicker) {
		currentFieldPicker = fieldPicker;
		currentPickerView = pickerView;

		if (pickerView.getWords() == null)
			return;
		String[] options = pickerView.getWords().toArray(new String[pickerView.getWords().size()]);
		String[] selected = (pickerView.getSelectedWords() == null) ?
			new String[0] :
			pickerView.getSelectedWords().toArray(new String[pickerView.getSelectedWords().size()]);

		Bundle bundle = new Bundle();
		bundle.putInt("formIndex", 0);
		bundle.putStringArray("options", options);
		bundle.putStringArray("selected", selected);
		bundle.putBoolean("multiSelect", !pickerView.getSingleSelect());
		bundle.putString("titleString", pickerView.getLabel());
		bundle.putString("promptString", pickerView.getSingleSelect() ? "Select one" : "Select");
		bundle.putBoolean("required", true);
		bundle.putBoolean("desnakeify", true);
		bundle.putInt("minSelect", 1);
		bundle.putInt("maxSelect", 9999);

		Intent intent = new Intent(this, FormSelectorActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, Constants.REQUEST_ONBOARDINGFORMSELECT);
	}

	private void doRunCityPicker(@NonNull OnboardingPickerButtonView pickerView, @NonNull OnboardingCityPickerComponent c) {
		pickerButtonView = pickerView;
		Bundle bundle = new Bundle();
		bundle.putString("query", pickerView.getValue());
		bundle.putString("title", pickerView.getLabel());

		Intent intent = new Intent(this, CitySearchActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, Constants.REQUEST_FINDCITY);
	}

	private void doRunCitizenshipPicker(@NonNull OnboardingPickerButtonView pickerView, @NonNull OnboardingCitizenshipPickerComponent c) {
		pickerButtonView = pickerView;

		Bundle bundle = new Bundle();
		bundle.putString("ccode", pickerView.getExtra());
		bundle.putString("title", pickerView.getLabel());
		bundle.putBoolean("dual", c.isDualCitizenship());

		Intent intent = new Intent(this, CitizenshipActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, Constants.REQUEST_CITIZENSHIP);
	}

	private void doRunDependentsPicker(@NonNull OnboardingPickerButtonView pickerView , @NonNull OnboardingDependentsPickerComponent c) {
		pickerButtonView = pickerView;
		Bundle bundle = new Bundle();
		bundle.putString("query", pickerView.getValue());
		bundle.putString("title", pickerView.getLabel());

		Intent intent = new Intent(this, DependentsActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, Constants.REQUEST_DEPENDENTS);
	}

	/**
	 * Refreshes the page controller directly, since this screen has no view model.
	 */
	private void handleRequiredContentsChanged() {
		pageController.refreshNext();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results are ignored. Unlike the main screen, a dependents result is applied here,
		// from its "name" extra.
		if (requestCode == Constants.REQUEST_ONBOARDINGFORMSELECT) { //dropdown picker
			if (resultCode == RESULT_OK) {
				String[] options = data.getStringArrayExtra("selected");
				ArrayList<String> finalOptions = new ArrayList<>();
				for (String o : options) finalOptions.add(o);

				currentPickerView.setSelectedWords(finalOptions);
				handleRequiredContentsChanged();
			}
		} else if (requestCode == Constants.REQUEST_FINDCITY) { //city picker
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String newCity = bundle.getString("name");
				pickerButtonView.setValue(newCity);
				handleRequiredContentsChanged();
			}
		} else if (requestCode == Constants.REQUEST_CITIZENSHIP) { //citizenship picker
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String ccode = bundle.getString("ccode");
				String cname = bundle.getString("cname");
				pickerButtonView.setExtra(ccode);
				pickerButtonView.setValue(cname);
				handleRequiredContentsChanged();
			}
		} else if (requestCode == Constants.REQUEST_DEPENDENTS) { //dependents picker
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String newVal = bundle.getString("name");
				pickerButtonView.setValue(newVal);
				handleRequiredContentsChanged();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
