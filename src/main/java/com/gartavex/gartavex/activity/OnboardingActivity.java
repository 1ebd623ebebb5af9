/*
 * Runs the main onboarding screen by mirroring an OnboardingViewModel's LiveData (engine steps,
 * weather, work order, page list, busy flag, end flag, front modal page) into views. Non-modal
 * page controllers are kept in onboardingDataStack in the same order their views were added to
 * onboardingViewStack, and loadPages rebuilds only what follows the part both lists share. Picker
 * requests from page components open activities for result. Dropdown, city and citizenship results
 * are written into the view saved at launch, and requiredContentsChanged then asks the model to
 * refresh. A modal page goes to OnboardingModalActivity through an OnboardingDataCache stash, and
 * a true end flag saves the engine before the task is replaced by the client main screen.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.OnboardingViewModel;
import com.gartavex.gartavex.data.Weather;
import com.gartavex.gartavex.data.onboarding.OnboardingPage;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCitizenshipPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCityPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCompactFieldPicker;
import com.gartavex.gartavex.data.onboarding.components.OnboardingDependentsPickerComponent;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.models.onboarding.OnboardingEngine;
import com.gartavex.gartavex.models.onboarding.OnboardingPageController;
import com.gartavex.gartavex.models.onboarding.OnboardingPageRecord;
import com.gartavex.gartavex.models.onboarding.OnboardingPickerDelegate;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.IntercomState;
import com.gartavex.gartavex.utils.OnboardingDataCache;
import com.gartavex.gartavex.view.PinnedScrollView;
import com.gartavex.gartavex.view.buttons.RoundTextButton;
import com.gartavex.gartavex.view.onboarding.AnimateKeytapView;
import com.gartavex.gartavex.view.onboarding.OnboardingCompactPickerView;
import com.gartavex.gartavex.view.onboarding.OnboardingPickerButtonView;
import com.gartavex.gartavex.view.onboarding.OnboardingStatusView;
import com.gartavex.gartavex.view.text.LabelView;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.List;

public class OnboardingActivity
	extends BaseNetworkActivity
	implements OnboardingPickerDelegate {
	/**
	 * Static, so it is shared across instances; raised in onCreate and lowered only in
	 * doFinishOnboarding after the engine has been saved.
	 */
	public static boolean inOnboarding = false;

	private LabelView destinationLabel;
	private LabelView usernameLabel;
	private LabelView weatherText;
	private RoundTextButton profileButton;
	private ViewGroup onboardingViewStack;
	private AnimateKeytapView animateKeytapView;
	private PinnedScrollView scrollView;
	/**
	 * One record per shown non-modal page, index i matching the i-th page view added; loadPages
	 * compares it against the new controller list by position.
	 */
	private ArrayList<OnboardingPageRecord> onboardingDataStack;
	private OnboardingStatusView onboardingStatusView;

	/**
	 * The dropdown view awaiting a FormSelectorActivity result; set by runPicker and read back in
	 * onActivityResult.
	 */
	private OnboardingCompactPickerView currentPickerView;
	private OnboardingCompactFieldPicker currentFieldPicker;
	/**
	 * Shared by the city, citizenship and dependents pickers, so a result always lands on the view
	 * from the most recent launch.
	 */
	private OnboardingPickerButtonView pickerButtonView;

	OnboardingViewModel model;

	/**
	 * Created before onCreate so the first loadPages compares against an empty list and starts
	 * every page.
	 */
	public OnboardingActivity() {
		onboardingDataStack = new ArrayList<>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onboarding);
		inOnboarding = true;

		profileButton = findViewById(R.id.profileButton);
		destinationLabel = findViewById(R.id.destinationLabel);
		usernameLabel = findViewById(R.id.usernameLabel);
		weatherText = findViewById(R.id.weatherText);
		onboardingStatusView = findViewById(R.id.onboardingStatus);
		onboardingViewStack = findViewById(R.id.onboardingView);
		scrollView = findViewById(R.id.scrollView);
		animateKeytapView = findViewById(R.id.animatedKey);

		profileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openProfile();
			}
		});

		// The provider is scoped to this activity, so the same model and its held values come back
		// after a configuration change.
		model = new ViewModelProvider(this).get(OnboardingViewModel.class);
		addFailureObserver(model);

		model.getOnboardingEngine().observe(this, new Observer<OnboardingEngine>() {
			@Override
			public void onChanged(OnboardingEngine e) {
				loadOnboardingEngine(e);
			}
		});
		// Each LiveData is read once right after observing so the screen is filled at once from
		// the values the view model already holds. The end flag and the modal page are left to
		// their observers, which get the held value when the screen starts: acting on them here
		// too would end the onboarding or present the page twice.
		loadOnboardingEngine(model.getOnboardingEngine().getValue());

		model.getWeatherData().observe(this, new Observer<Weather>() {
			@Override
			public void onChanged(Weather w) {
				loadWeather(w);
			}
		});
		loadWeather(model.getWeatherData().getValue());

		model.getClientWorkOrder().observe(this, new Observer<WorkOrderData>() {
			@Override
			public void onChanged(WorkOrderData wo) {
				loadWorkOrder(wo);
			}
		});
		loadWorkOrder(model.getClientWorkOrder().getValue());

		model.getPages().observe(this, new Observer<ArrayList<OnboardingPageController>>() {
			@Override
			public void onChanged(ArrayList<OnboardingPageController> pages) {
				loadPages(pages);
			}
		});
		loadPages(model.getPages().getValue());

		model.getThinking().observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean t) {
				// A null LiveData value is treated as not busy.
				showThinkingView(t == null ? false : t);
			}
		});
		Boolean t = model.getThinking().getValue();
		showThinkingView(t == null ? false : t);

		model.getEndOnboarding().observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean b) {
				endOnboarding(b == null ? false : b);
			}
		});

		model.getFrontModalPage().observe(this, new Observer<OnboardingPageController>() {
			@Override
			public void onChanged(OnboardingPageController pc) { presentModalOnboardingPage(pc); }
		});

		// In-app messages stay hidden for the whole onboarding; doFinishOnboarding makes them
		// visible again.
		IntercomState.shared.setInAppMessageVisibility(Intercom.GONE);
		IntercomState.shared.hideIntercom();
	}

	/**
	 * A null value blanks the text so no earlier weather stays on screen.
	 */
	private void loadWeather(Weather w) {
		if (w == null) {
			weatherText.setText("");
		} else {
			weatherText.setText(w.toString());
		}
	}

	private void loadWorkOrder(WorkOrderData wo) {
		// A null work order leaves the header labels as they were; the welcome line is the welcome
		// resource, a space, then the client's first name.
		if (wo == null) return;
		String welcomeString = getResources().getString(R.string.welcome) + " " + wo.getClient().getFirstName();
		usernameLabel.setText(welcomeString);
		destinationLabel.setText(wo.getClientDestination());
		profileButton.setText(wo.getClient().getAbbreviation());
	}

	private void loadOnboardingEngine(OnboardingEngine e) {
		// The engine's step names become the status view's step list; a null engine changes
		// nothing.
		if (e == null) return;
		List<String> stepStringList = e.getOnboarding().getSteps();
		String[] stepStrings = stepStringList.toArray(new String[stepStringList.size()]);
		onboardingStatusView.setSteps(stepStrings);
	}

	/**
	 * Brings the shown pages in line with the model's list. Example: shown [A,B,C], new non-modal
	 * [A,B,D,E]; the prefix starts at min(4,3)=3, drops to 2 at C versus D, C is destroyed and
	 * removed, then D and E are started and added. Controllers are compared by identity, so an
	 * equal but new object is rebuilt. A null or empty list returns early and leaves the current
	 * pages on screen.
	 */
	private void loadPages(ArrayList<OnboardingPageController> newPageControllers) {
		if (newPageControllers == null) return;
		if (newPageControllers.size() == 0) return;

		animateKeytapView.setVisibility(View.GONE);

		// Progress comes from the last controller in the full list, modal pages included.
		OnboardingPage lastPage = newPageControllers.get(newPageControllers.size()-1).currentPage();
		setProgress(lastPage.getStep(), lastPage.getIndex(), lastPage.getCount());

		//remove modal pages
		ArrayList<OnboardingPageController> newUnmodalPageControllers = new ArrayList<>();
		// Modal pages are filtered out because OnboardingModalActivity shows them instead.
		for(OnboardingPageController pc : newPageControllers) {
			boolean isModal = pc.currentPage().isModal();
			if (isModal) continue;
			newUnmodalPageControllers.add(pc);
		}

		//find delta
		int oldNumberOfViews = onboardingDataStack.size();
		// The prefix can be no longer than the shorter of the old and new lists.
		int commonPrefix = newUnmodalPageControllers.size();
		if (newUnmodalPageControllers.size() > oldNumberOfViews) {
			commonPrefix = oldNumberOfViews;
		}

		for (int i = 0; i < commonPrefix; i++) {
			if (onboardingDataStack.get(i).getController() != newUnmodalPageControllers.get(i)) {
				commonPrefix = i;
				break;
			}
		}

		//remove excess views
		for (int i = commonPrefix; i < oldNumberOfViews; i++) {
			OnboardingPageRecord rec = onboardingDataStack.get(i);
			rec.getController().onDestroy();
			onboardingViewStack.removeView(rec.getPageView());
		}

		//remove excess in backing store
		for (int i = oldNumberOfViews-1; i >= commonPrefix; i--) {
			onboardingDataStack.remove(i);
		}

		//add new views
		for (int i = commonPrefix; i < newUnmodalPageControllers.size(); i++) {
			OnboardingPageController pc = newUnmodalPageControllers.get(i);
			// Each page starts with the application context, false, and this activity as picker
			// delegate; onCreate runs only after its view and record are in place.
			View page = pc.start(getApplicationContext(), false, this);
			onboardingViewStack.addView(page);
			onboardingDataStack.add(new OnboardingPageRecord(page, pc));
			pc.onCreate();
		}

		// The short delay lets the newly added views be laid out so fullScroll reaches the real
		// bottom.
		scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		}, 100);
	}

	private void setProgress(int step, int pIndex, int pCount) {
		// The count is clamped to 1 to avoid dividing by zero; progress is (index + 0.5) / count,
		// treating the current page as half done. Example: index 1 of 4 gives 1.5 / 4 = 0.375.
		if (pCount < 1) pCount = 1;
		float priorItemsProgress = pIndex + 0.5f;
		onboardingStatusView.setCurStep(step);
		onboardingStatusView.setProgress(priorItemsProgress / pCount);
	}

	private void showThinkingView(boolean show) {
		// The busy animation sits below the pages, so the view scrolls down to show it.
		if (show) {
			animateKeytapView.setVisibility(View.VISIBLE);
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			}, 100);
		} else {
			animateKeytapView.setVisibility(View.GONE);
		}
	}

	private void endOnboarding(boolean end) {
		// Only a true flag acts; the analytics event is logged even if no engine is held. Saving
		// is asynchronous, and only success leaves the screen.
		if (end == false) return;
		analyticsTrack("End Onboarding");
		OnboardingEngine e = model.getOnboardingEngine().getValue();
		if (e == null) return;

		e.save(new Callback<Boolean>() {
			@Override
			public void success(Boolean value) {
				doFinishOnboarding();
			}

			@Override
			public void failure(NetworkError error) {
				handleNetworkError(error);
			}
		});
	}

	private void doFinishOnboarding() {
		IntercomState.shared.setInAppMessageVisibility(Intercom.VISIBLE);
		inOnboarding = false;
		Intent intent = new Intent(this, ClientMainActivity.class);
		// CLEAR_TASK with NEW_TASK empties the task, so back cannot return here; TASK_ON_HOME puts
		// the home screen behind the new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		startActivity(intent);
	}

	private void presentModalOnboardingPage(OnboardingPageController pc) {
		// Only a stash id travels in the intent; the controller and engine stay in the shared
		// cache. The modal returns the id as "inStash", and onActivityResult removes it.
		if (pc == null) return;
		OnboardingEngine e = model.getOnboardingEngine().getValue();
		OnboardingDataCache.InData idcData = new OnboardingDataCache.InData(pc, e);
		String newId = OnboardingDataCache.shared.stash(idcData);
		Bundle bundle = new Bundle();
		bundle.putString("id", newId);
		Intent intent = new Intent(this, OnboardingModalActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, Constants.REQUEST_ONBOARDINGPOPUPFORM);
	}

	private void openProfile() {
		analyticsTrack("Open User Profile");
		Bundle bundle = new Bundle();
		// The profile screen is opened with its bookings and timeline sections hidden.
		bundle.putBoolean("hideBookings", true);
		bundle.putBoolean("hideTimeline", true);

		Intent intent = new Intent(this, ClientProfileActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void runPicker(OnboardingCompactPickerView pickerView, OnboardingCompactFieldPicker fieldPicker) {
		// The views are saved before the null-words check, so they are replaced even when no
		// selector opens.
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
		// multiSelect is the inverse of the view's single-select flag, and at least one choice is
		// required.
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

	@Override
	public void pageDone() { }

	@Override
	public void runCityPicker(OnboardingPickerButtonView pickerView, OnboardingCityPickerComponent c) {
		pickerButtonView = pickerView;
		Bundle bundle = new Bundle();
		// The city search starts with the field's current value as its query.
		bundle.putString("query", pickerView.getValue());
		bundle.putString("title", pickerView.getLabel());

		Intent intent = new Intent(this, CitySearchActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, Constants.REQUEST_FINDCITY);
	}

	@Override
	public void runCitizenshipPicker(OnboardingPickerButtonView pickerView, OnboardingCitizenshipPickerComponent c) {
		pickerButtonView = pickerView;

		Bundle bundle = new Bundle();
		// The current country code comes from the view's extra, and the dual flag comes from the
		// component.
		bundle.putString("ccode", pickerView.getExtra());
		bundle.putString("title", pickerView.getLabel());
		bundle.putBoolean("dual", c.isDualCitizenship());

		Intent intent = new Intent(this, CitizenshipActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, Constants.REQUEST_CITIZENSHIP);
	}

	@Override
	public void runDependentsPicker(OnboardingPickerButtonView pickerView , OnboardingDependentsPickerComponent c) {
		pickerButtonView = pickerView;
		Bundle bundle = new Bundle();
		bundle.putString("query", pickerView.getValue());
		bundle.putString("title", pickerView.getLabel());

		Intent intent = new Intent(this, DependentsActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, Constants.REQUEST_DEPENDENTS);
	}

	@Override
	public void requiredContentsChanged() {
		// Every applied picker result and completed modal ends here so the model can re-evaluate
		// the next step.
		model.refreshNext();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results are ignored; request codes not handled here go to the base class.
		if (requestCode == Constants.REQUEST_ONBOARDINGFORMSELECT) { //dropdown picker
			if (resultCode == RESULT_OK) {
				String[] options = data.getStringArrayExtra("selected");
				ArrayList<String> finalOptions = new ArrayList<>();
				// The returned array is copied into a list for setSelectedWords.
				for (String o : options) finalOptions.add(o);

				currentPickerView.setSelectedWords(finalOptions);
				requiredContentsChanged();
			}
		} else if (requestCode == Constants.REQUEST_ONBOARDINGPOPUPFORM) { //modal completed
			if (resultCode == RESULT_OK) {
				String inIdent = data.getStringExtra("inStash");
				// The modal is done with its stash entry, so the id it sent back frees it.
				OnboardingDataCache.shared.removeStash(inIdent);
				requiredContentsChanged();
			}
		} else if (requestCode == Constants.REQUEST_FINDCITY) { //city picker
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String newCity = bundle.getString("name");
				pickerButtonView.setValue(newCity);
				requiredContentsChanged();
			}
		} else if (requestCode == Constants.REQUEST_DEPENDENTS) { //dependents picker: result is not applied here
		} else if (requestCode == Constants.REQUEST_CITIZENSHIP) { //citizenship picker
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String ccode = bundle.getString("ccode");
				String cname = bundle.getString("cname");
				// The code is stored as the extra for the next launch, and the name is shown as
				// the value.
				pickerButtonView.setExtra(ccode);
				pickerButtonView.setValue(cname);
				requiredContentsChanged();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
