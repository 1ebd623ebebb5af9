/*
 * Runs one scripted onboarding page: start builds the page's component views, then either
 * schedules an automatic move to the first response's destination or adds one button per response.
 * A click stores the response's variable assignments, highlights the chosen button and schedules
 * the move or the end of onboarding through TimeService2, and the result is posted back to the
 * main thread for the delegate. views, keyed by component index, is shared by saveState, which
 * copies widget values into engine variables, and isRequiredFilledIn, which decides whether the
 * buttons are enabled. onCreate and onDestroy pass lifecycle calls to any MapView among the
 * component views.
 */
package com.gartavex.gartavex.models.onboarding;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.google.android.gms.maps.MapView;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.onboarding.OnboardingPage;
import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;
import com.gartavex.gartavex.data.onboarding.OnboardingResponse;
import com.gartavex.gartavex.data.onboarding.OnboardingVariableAssign;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCitizenshipPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCityPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCompactFieldPicker;
import com.gartavex.gartavex.data.onboarding.components.OnboardingDatePicker;
import com.gartavex.gartavex.data.onboarding.components.OnboardingDependentsPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingEnumerationPicker;
import com.gartavex.gartavex.data.onboarding.components.OnboardingIntegerFieldComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingSwitchComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingTextAreaComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingTextFieldComponent;
import com.gartavex.gartavex.utils.TimeService2;
import com.gartavex.gartavex.view.HorizontalButtonViewGroup;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.onboarding.OnboardingCompactPickerView;
import com.gartavex.gartavex.view.onboarding.OnboardingDateView;
import com.gartavex.gartavex.view.onboarding.OnboardingIntegerPickerView;
import com.gartavex.gartavex.view.onboarding.OnboardingPickerButtonView;
import com.gartavex.gartavex.view.onboarding.OnboardingViewGroup;
import com.gartavex.gartavex.view.onboarding.WordCloudView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TimerTask;

public class ScriptedPageController implements OnboardingPageController {

    /**
     * Built on the main looper, so posting through it moves the delegate calls made from scheduled
     * callbacks onto the main thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private OnboardingPage page;
    /**
     * One button per response, in the same order as page.getResponse(), so a button's position
     * matches the index passed to doResponse.
     */
    ArrayList<SubmitButton> nextButtons;
    private LinearLayout actionViews;
    /**
     * Keys are indexes into page.getComponents(); filled by start and replaced by an empty map in
     * onDestroy.
     */
    private HashMap<Integer, View> views;
    /**
     * Destination of the chosen or timed transition, returned by nextPage; null until a transition
     * runs.
     */
    private String next;
    /**
     * Set once a response is accepted so further clicks are ignored; cleared only when a page
     * transition runs, never after an end response.
     */
    private boolean inEvent;
    private OnboardingEngine engine;
    private Delegate delegate;
    private OnboardingViewGroup root;
    /**
     * Handle of the most recently scheduled transition.
     */
    private TimerTask task;
    /**
     * Becomes true only when an end response's delayed callback runs.
     */
    private boolean end;

    public ScriptedPageController(OnboardingPage page, OnboardingEngine engine){
        this.page = page;
        this.engine = engine;
        views = new HashMap<>();
        task = null;
    }

    @Override
    public View start(Context context, boolean modal, OnboardingPickerDelegate pickerDelegate) {

        OnboardingPageBuilder builder = new OnboardingPageBuilder(engine, context);
        builder.setPickerDelegate(pickerDelegate);
        OnboardingPageBuilder.Results results = builder.build(page, modal);
        // If the builder fails, nothing is stored and the caller gets null.
        if(results == null)
            return null;

        root = results.getRootView();
        views = results.getViews();

        List<OnboardingResponse> responses = page.getResponse();
        // With no responses the page shows its components only, with no buttons and no automatic
        // transition.
        if(responses == null || responses.size() < 1)
            return root;

        OnboardingResponse firstResponse = responses.get(0);
        // For a timed page only the first response is used; any later ones are ignored.
        if(firstResponse.getType() == OnboardingResponse.Type.timed){
            if(delegate != null)
                delegate.pageControllerShowThinking(this);

            Runnable show = new Runnable() {
                @Override
                public void run() {

                    ScriptedPageController.handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // The destination is evaluated when the timer fires, so it sees
                            // variable values at that moment, while doResponse evaluates at click
                            // time.
                            next = engine.evaluateString(firstResponse.getDestination());
                            if(delegate != null)
                                delegate.pageControllerOpenPage(ScriptedPageController.this, next);
                        }
                    });
                }
            };
            // The delay is in seconds and is truncated to milliseconds, e.g. 1.5 becomes 1500.
            task = TimeService2.shared.schedule(show,
                    (long )(firstResponse.getDelay() * 1000));

        } else {
            HorizontalButtonViewGroup horizontalViewGroup = new HorizontalButtonViewGroup(context);
            // The row is 50 density-independent units tall, e.g. 100 pixels at density 2.0.
            OnboardingViewGroup.LayoutParams params = new OnboardingViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int)(builder.getDensity() * 50));
            root.addView(horizontalViewGroup, params);

            nextButtons = new ArrayList<>();
            //Create Buttons
            int index = 0;
            for(final OnboardingResponse response : responses){
                String prompt = response.getPrompt();
                if(prompt == null)
                    prompt = "OK";

                SubmitButton button = new SubmitButton(context);
                button.setText(prompt);
                button.setSelectableControl(true);
                // A final copy of the loop counter, since the click listener must capture a value
                // that does not change later.
                final int index2 = index;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        doResponse(response, index2, nextButtons, pickerDelegate);
                    }
                });
                ++index;

                nextButtons.add(button);
                ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                horizontalViewGroup.addView(button, params2);
            }

            // Sets the buttons' initial enabled state from whether the required fields are already
            // filled in.
            refreshNext();
        }

        return root;
    }

    @Override
    public OnboardingPage currentPage(){
        return page;
    }

    private void doResponse(final OnboardingResponse response, final int index, ArrayList<SubmitButton> nextButtons,
                            final OnboardingPickerDelegate pickerDelegate){

        if(inEvent)
            return;

        // Assignments run before anything else: an empty source name stores the literal value,
        // otherwise the named variable's current value is copied.
        for(OnboardingVariableAssign assignment : response.getAssignments()) {
            if(assignment.getFromVariable().isEmpty()){
                engine.setVariable(assignment.getVariable(), assignment.getValue());
            } else {
                Object value = engine.valueOfVariable(assignment.getFromVariable());
                engine.setVariable(assignment.getVariable(), value);
            }

        }

        // Only the clicked button stays selected, so the choice remains visible while the delayed
        // transition waits.
        int i = 0, end = nextButtons.size();
        for(;i < end; ++i) {
            nextButtons.get(i).setSelected(i==index);
        }

        Runnable runnable;
        // An end response leaves inEvent true, so the page accepts no further responses after
        // onboarding ends.
        if(response.getType() == OnboardingResponse.Type.end){
            if(delegate != null)
                delegate.pageControllerShowThinking(this);

            inEvent = true;
            runnable = new Runnable() {
                @Override
                public void run() {

                    ScriptedPageController.handler.post(new Runnable() {
                        @Override
                        public void run() {

                            ScriptedPageController.this.end = true;
                            if(delegate != null)
                                delegate.pageControllerEndOnboarding(ScriptedPageController.this);
                        }
                    });
                }
            };
        } else {
            // Evaluated now rather than when the timer fires, so later variable changes do not
            // alter where this click leads.
            final String destination = engine.evaluateString(response.getDestination());
            inEvent = true;

            if(delegate != null)
                delegate.pageControllerShowThinking(this);

            runnable = new Runnable() {
                @Override
                public void run() {

                    ScriptedPageController.handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Clearing the guard before opening the page lets this controller
                            // accept a response again if it is shown once more.
                            inEvent = false;
                            next = destination;
                            if(delegate != null)
                                delegate.pageControllerOpenPage(ScriptedPageController.this, destination);
                        }
                    });
                }
            };
        }
        // Both kinds of response use the same delay conversion as a timed page, seconds to whole
        // milliseconds.
        task = TimeService2.shared.schedule(runnable, (long )(response.getDelay() * 1000));

        // The picker delegate is told at once, without waiting for the scheduled transition.
        if(pickerDelegate != null)
            pickerDelegate.pageDone();
    }

    /**
     * Each built view is matched to its component, and that component's variable is set from the
     * widget. A date picker stores a date-time or just a date depending on what it shows, a city
     * picker stores its value and a citizenship picker stores its extra. Component types not
     * matched here write nothing.
     */
    private void saveState(){

        for(HashMap.Entry<Integer, View> entry : views.entrySet()){
            final View view = entry.getValue();
            final OnboardingPageComponent component = page.getComponents().get(entry.getKey());

            if(component instanceof OnboardingTextAreaComponent){
                OnboardingTextAreaComponent castedComponent = (OnboardingTextAreaComponent)component;
                EditText editText = (EditText)view.findViewById(R.id.textView);
                engine.setVariable(castedComponent.getVariable(), editText.getText().toString());

            } else if(component instanceof OnboardingTextFieldComponent){
                OnboardingTextFieldComponent castedComponent = (OnboardingTextFieldComponent)component;
                EditText editText = (EditText)view.findViewById(R.id.textView);
                engine.setVariable(castedComponent.getVariable(), editText.getText().toString());

            } else if(component instanceof OnboardingSwitchComponent){
                OnboardingSwitchComponent switchComponent = (OnboardingSwitchComponent)component;

                Switch switchView = (Switch)view.findViewById(R.id.button);
                engine.setVariable(switchComponent.getVariable(), switchView.isChecked());
            } else if(component instanceof OnboardingEnumerationPicker){
                OnboardingEnumerationPicker picker = (OnboardingEnumerationPicker)component;
                WordCloudView pickerView = (WordCloudView)view;
                engine.setVariable(picker.getVariable(), pickerView.getSelectedWords());
            } else if(component instanceof OnboardingCompactFieldPicker){
                OnboardingCompactFieldPicker picker = (OnboardingCompactFieldPicker)component;
                OnboardingCompactPickerView pickerView = (OnboardingCompactPickerView)view;
                engine.setVariable(picker.getVariable(), pickerView.getSelectedWords());
            } else if(component instanceof OnboardingDatePicker){
                OnboardingDatePicker picker = (OnboardingDatePicker)component;
                OnboardingDateView pickerView = (OnboardingDateView)view;
                if(pickerView.showingTime()){
                    engine.setVariable(picker.getVariable(), pickerView.getDateTime());
                } else {
                    engine.setVariable(picker.getVariable(), pickerView.getDate());
                }
            } else if(component instanceof OnboardingCityPickerComponent){
                OnboardingCityPickerComponent picker = (OnboardingCityPickerComponent) component;
                OnboardingPickerButtonView pickerView = (OnboardingPickerButtonView)view;
                engine.setVariable(picker.getVariable(), pickerView.getValue());
            } else if(component instanceof OnboardingCitizenshipPickerComponent){
                OnboardingCitizenshipPickerComponent picker = (OnboardingCitizenshipPickerComponent) component;
                OnboardingPickerButtonView pickerView = (OnboardingPickerButtonView)view;
                engine.setVariable(picker.getVariable(), pickerView.getExtra());
            } else if(component instanceof OnboardingDependentsPickerComponent){
                OnboardingDependentsPickerComponent picker = (OnboardingDependentsPickerComponent) component;
                OnboardingPickerButtonView pickerView = (OnboardingPickerButtonView)view;
            } else if(component instanceof OnboardingIntegerFieldComponent){
                OnboardingIntegerFieldComponent field = (OnboardingIntegerFieldComponent) component;
                OnboardingIntegerPickerView pickerView = (OnboardingIntegerPickerView) view;
                engine.setVariable(field.getVariable(), pickerView.getValue());
            }
        }
    }

    /**
     * Returns false at the first required component whose widget is empty. Only text areas, text
     * fields, word pickers, date pickers, city pickers and citizenship pickers are checked, so any
     * other required type counts as filled.
     */
    private boolean isRequiredFilledIn(){
        for(HashMap.Entry<Integer, View> entry : views.entrySet()){
            final OnboardingPageComponent component = page.getComponents().get(entry.getKey());
            if(!component.isRequired())
                continue;

            final View view = entry.getValue();

            if(component instanceof OnboardingTextAreaComponent){
                OnboardingTextAreaComponent castedComponent = (OnboardingTextAreaComponent)component;
                EditText editText = (EditText)view.findViewById(R.id.textView);
                if(editText.getText().length() == 0)
                    return false;

            } else if(component instanceof OnboardingTextFieldComponent){
                OnboardingTextFieldComponent castedComponent = (OnboardingTextFieldComponent)component;
                EditText editText = (EditText)view.findViewById(R.id.textView);
                if(editText.getText().length() == 0)
                    return false;
            } else if(component instanceof OnboardingEnumerationPicker){
                OnboardingEnumerationPicker picker = (OnboardingEnumerationPicker)component;
                WordCloudView pickerView = (WordCloudView)view;
                Collection<String> result = pickerView.getSelectedWords();
                if(result == null || result.isEmpty())
                    return false;
            } else if(component instanceof OnboardingCompactFieldPicker){
                OnboardingCompactFieldPicker picker = (OnboardingCompactFieldPicker)component;
                OnboardingCompactPickerView pickerView = (OnboardingCompactPickerView)view;
                Collection<String> result = pickerView.getSelectedWords();
                if(result == null || result.isEmpty())
                    return false;
            } else if(component instanceof OnboardingDatePicker){
                OnboardingDatePicker picker = (OnboardingDatePicker)component;
                OnboardingDateView pickerView = (OnboardingDateView)view;
                // Reads the same getter that saveState stores, so a value counts as present
                // exactly when it would be saved.
                if(pickerView.showingTime()){
                    if(pickerView.getDateTime() == null)
                        return false;
                } else {
                    if(pickerView.getDate() == null)
                        return false;
                }
            } else if(component instanceof OnboardingCityPickerComponent){
                OnboardingCityPickerComponent picker = (OnboardingCityPickerComponent) component;
                OnboardingPickerButtonView pickerView = (OnboardingPickerButtonView)view;
                String result = pickerView.getValue();
                if(result == null || result.isEmpty())
                    return false;
            } else if(component instanceof OnboardingCitizenshipPickerComponent){
                OnboardingCitizenshipPickerComponent picker = (OnboardingCitizenshipPickerComponent) component;
                OnboardingPickerButtonView pickerView = (OnboardingPickerButtonView)view;
                String result = pickerView.getExtra();
                if(result == null || result.isEmpty())
                    return false;
            }
        }

        return true;
    }

    @Override
    public void setDelegate(Delegate delegate){
        this.delegate = delegate;
    }

    @Override
    public String nextPage() {
        return next;
    }

    @Override
    public void savePage() {
        saveState();
    }

    @Override
    public boolean atEnd() {
        return this.end;
    }

    @Override
    public void refreshNext(){

        boolean nextEnabled = isRequiredFilledIn();
        // A timed page never creates nextButtons, so nextButtons is null there and there is
        // nothing to enable.
        if(nextButtons == null)
            return;
        for(SubmitButton button : nextButtons){
            button.setEnabled(nextEnabled);
        }
    }

    private interface Operation<T> {

        public void doOperation(T obj);
    }

    /**
     * Applies op to the view and then to every descendant, depth-first with an explicit stack
     * instead of recursion. Each group's direct children are visited in index order before any
     * nested group is expanded.
     */
    private void iterateChildren(View view, Operation<View> op){

        op.doOperation(view);
        if(!(view instanceof ViewGroup)){
            return;
        }

        Stack<ViewGroup> children = new Stack<>();
        children.add((ViewGroup)view);
        while(!children.isEmpty()){
            ViewGroup group = children.pop();

            int i = 0, childCount = group.getChildCount();
            for(; i < childCount; ++i){
                View child = group.getChildAt(i);
                op.doOperation(child);
                if(child instanceof ViewGroup){
                    children.push((ViewGroup)child);
                }
            }
        }
    }

    /**
     * Visits each component view and all its nested children.
     */
    private void iterateAllViews(Map<Integer, View> mapViews, final Operation<View> op){

        for(HashMap.Entry<Integer, View> entry : mapViews.entrySet()) {
            iterateChildren(entry.getValue(), op);
        }
    }

    @Override
    public void onCreate() {

        // A MapView inside a component needs lifecycle calls passed to it; null means there is no
        // saved state to restore.
        iterateAllViews(views, new Operation<View>() {
            @Override
            public void doOperation(View obj) {
                if(obj instanceof MapView){
                    MapView mapView = (MapView)obj;
                    mapView.onCreate(null);
                }
            }
        });
    }

    @Override
    public void onDestroy() {

        iterateAllViews(views, new Operation<View>() {
            @Override
            public void doOperation(View obj) {

                if(obj instanceof MapView){
                    MapView mapView = (MapView)obj;
                    mapView.onDestroy();
                }
            }
        });

        // State is saved after the maps are destroyed; saveState reads only input widgets, never a
        // MapView.
        saveState();
        // After this, saveState writes nothing, isRequiredFilledIn returns true and onCreate
        // reaches no maps until start rebuilds the views.
        views = new HashMap<>();
    }
}
