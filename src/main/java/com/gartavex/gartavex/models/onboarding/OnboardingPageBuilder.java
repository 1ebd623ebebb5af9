/*
 * Builds the view tree for one onboarding page. build walks the page's components in order, asks
 * the engine for variable values and evaluated strings, and adds one view per component to a fresh
 * OnboardingViewGroup. Compact components are grouped into cards whose inner stack is held in
 * cardStack, and textFlag keeps text cards apart from input cards. Full-width components clear
 * cardStack, so the next compact component opens a new card. setPickerDelegate must come before
 * build for tap-driven pickers to get click listeners. The result pairs the root view with a map
 * from component index to view.
 */
package com.gartavex.gartavex.models.onboarding;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.gartavex.gartavex.Configuration;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.onboarding.OnboardingImageComponent;
import com.gartavex.gartavex.data.onboarding.OnboardingPage;
import com.gartavex.gartavex.data.onboarding.OnboardingPageComponent;
import com.gartavex.gartavex.data.onboarding.OnboardingVariable;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCitizenshipPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCityPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingCompactFieldPicker;
import com.gartavex.gartavex.data.onboarding.components.OnboardingDatePicker;
import com.gartavex.gartavex.data.onboarding.components.OnboardingDependentsPickerComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingEnumerationPicker;
import com.gartavex.gartavex.data.onboarding.components.OnboardingIntegerFieldComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingMapComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingSwitchComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingTextAreaComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingTextComponent;
import com.gartavex.gartavex.data.onboarding.components.OnboardingTextFieldComponent;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.UN;
import com.gartavex.gartavex.view.GartavexIconView;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.layouts.Card;
import com.gartavex.gartavex.view.onboarding.OnboardingCompactPickerView;
import com.gartavex.gartavex.view.onboarding.OnboardingDateView;
import com.gartavex.gartavex.view.onboarding.OnboardingIntegerPickerView;
import com.gartavex.gartavex.view.onboarding.OnboardingMapArrowView;
import com.gartavex.gartavex.view.onboarding.OnboardingMapView;
import com.gartavex.gartavex.view.onboarding.OnboardingPickerButtonView;
import com.gartavex.gartavex.view.onboarding.OnboardingViewGroup;
import com.gartavex.gartavex.view.onboarding.WordCloudView;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.time.DayPickerView;
import com.gartavex.gartavex.view.widgets.CounterButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class OnboardingPageBuilder {
    private Context context;
    /**
     * Density relative to the 160 dpi baseline, e.g. 480 dpi gives 3.0; used to turn dp sizes into
     * pixels.
     */
    private float density;
    /**
     * Font scaling factor from the display metrics; used only by getScaleDensity.
     */
    private float scaleDensity;
    /**
     * Root view, replaced on every build call, so views from earlier builds are never added to it
     * again.
     */
    private OnboardingViewGroup view;
    private LayoutInflater inflater;
    private OnboardingEngine onboarding;
    private Card cardView;
    /**
     * Stack of the card that compact components are appended to; null means no card is open and
     * the next compact component must create one.
     */
    private ViewGroup cardStack;
    /**
     * True when the last component added was text, so a following text block gets a spacer between
     * them.
     */
    private boolean lastText;
    /**
     * Divider height in pixels, never below 1.
     */
    private int hairline;
    /**
     * Spacer height in pixels between consecutive text blocks: 12dp rounded up.
     */
    private int padding;
    /**
     * True when the open card holds text (or the header label), false when it holds input rows;
     * text and inputs never share a card.
     */
    private boolean textFlag;
    /**
     * Package-private; read when build runs for click listeners, and at event time by the change
     * listeners.
     */
    OnboardingPickerDelegate pickerDelegate;

    /**
     * Derives all pixel sizes once from the context's display metrics, e.g. 420 dpi gives density
     * 2.625, hairline ceil(2.625)=3 and padding ceil(31.5)=32.
     */
    public OnboardingPageBuilder(OnboardingEngine engine, Context context) {
        this.context = context;
        this.onboarding = engine;
        this.density = context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        this.scaleDensity = context.getResources().getDisplayMetrics().scaledDensity;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.hairline = (int) Math.ceil(this.density);
        // Only a density of zero or below reaches this guard; ceil already gives 1 for any density
        // in (0,1], e.g. 0.75 at 120 dpi.
        if (this.hairline < 1) {
            this.hairline = 1;
        }
        this.padding = (int) Math.ceil(this.density * 12f);
    }

    /**
     * Set this before build: the compact, citizenship, city and dependents pickers attach click
     * listeners only if a delegate exists at that moment.
     */
    public void setPickerDelegate(OnboardingPickerDelegate delegate) {
        this.pickerDelegate = delegate;
    }

    /**
     * Inflates a card with no parent, attaches it to the root at full width and wrapped height,
     * and makes its stack the target for later compact components. It needs view, so it is only
     * valid during build.
     */
    private void createCard() {
        OnboardingViewGroup.LayoutParams params = new OnboardingViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        View cardLayout = this.inflater.inflate(R.layout.onboarding_card, null);
        this.view.addView(cardLayout, params);
        this.cardView = (Card) cardLayout.findViewById(R.id.card);
        this.cardStack = (ViewGroup) cardLayout.findViewById(R.id.stack);
    }

    /**
     * Adds a light grey divider, hairline pixels tall, between input rows; does nothing when no
     * card is open.
     */
    private void createHairline() {
        if (this.cardStack != null) {
            View hairlineView = new View(this.context);
            hairlineView.setBackgroundColor(0xffeeeeee);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.hairline);
            this.cardStack.addView(hairlineView, params);
        }
    }

    /**
     * Adds a transparent spacer, padding pixels tall, to the open card; does nothing when no card
     * is open.
     */
    private void createPadding() {
        if (this.cardStack != null) {
            View paddingView = new View(this.context);
            paddingView.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.padding);
            this.cardStack.addView(paddingView, params);
        }
    }
    /**
     * Resets all per-page state first, so one builder can build several pages in turn. Each call
     * returns a new root view and a new index map.
     */
    public Results build(OnboardingPage page, boolean modal) {

        this.view = new OnboardingViewGroup(this.context);
        this.view.setModalLayout(modal);
        this.cardView = null;
        this.cardStack = null;
        this.textFlag = true;
        this.lastText = false;

        // If we're the Gartavex app, add the Gartavex icon and a label card
        if (Configuration.shared.isGartavexApp && !modal && page.isShowIcon()) {
            ViewGroup.LayoutParams params;

            GartavexIconView gartavexIconView = new GartavexIconView(this.context);
            params = new OnboardingViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((OnboardingViewGroup.LayoutParams)params).chatIconPosition = true;
            // 24dp in pixels, truncated by the cast, e.g. density 2.625 gives 63.
            params.width = (int) (24f * this.density);
            params.height = (int) (24f * this.density);
            this.view.addView(gartavexIconView, params);

            LabelView gartavexTextView = new LabelView(this.context);
            gartavexTextView.setText(R.string.label_gartavex);
            gartavexTextView.setTextSize(1);
            gartavexTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // The header label gets its own card marked as text, so a text component that follows
            // joins it, while an input opens a new card.
            this.createCard();
            this.textFlag = true;
            // A fixed 25dp row, full width.
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (25 * this.density));
            this.cardStack.addView(gartavexTextView, params);
        }

        // Keep track of where the views for each component are
        HashMap<Integer,View> componentViews = new HashMap<Integer,View>();

        // Process each component
        int componentIDX = 0;
        for (OnboardingPageComponent component : page.getComponents()) {
            // Text
            if (component instanceof OnboardingTextComponent) {
                OnboardingTextComponent contentComponent = (OnboardingTextComponent)component;

                // Text joins the open card only when that card already holds text; after an input
                // card or a full-width view, a new card is started.
                if (this.cardStack == null || !this.textFlag) {
                    this.createCard();
                    this.textFlag = true;
                }

                // lastText is only true right after a text component in this same card, so the
                // spacer always separates two text blocks in one card.
                if (this.lastText) {
                    this.createPadding();
                }

                View textLayout = this.inflater.inflate(R.layout.onboarding_text, null);
                this.cardStack.addView(textLayout);
                LabelView textLabel = (LabelView) textLayout.findViewById(R.id.textView);
                // The contents are passed through the engine's evaluateAndReplace before they are
                // shown.
                textLabel.setText(this.onboarding.evaluateAndReplace(contentComponent.getContents()));

                componentViews.put(componentIDX, textLayout);
                this.lastText = true;
            }

            // Maps
            else if (component instanceof OnboardingMapComponent) {
                OnboardingMapComponent mapComponent = (OnboardingMapComponent)component;
                this.lastText = false;
                // Maps are full width, outside any card; clearing cardStack makes the next compact
                // component open a new card.
                this.cardStack = null;

                View mapLayout = this.inflater.inflate(R.layout.onboarding_map, null);
                OnboardingMapView mapView = (OnboardingMapView) mapLayout.findViewById(R.id.mapView);

                GSPosition start = null;
                // Fallback centre, used when the end variable does not hold a GSPosition.
                GSPosition end = new GSPosition(40.0, -100.0);

                Object pointObj = this.onboarding.valueOfVariable(mapComponent.getStart());
                if (pointObj instanceof GSPosition)
                    start = (GSPosition)pointObj;
                // A start is kept only when the end is also a position. If the end variable is
                // unset, start is cleared as well, and the map shows the fallback end alone.
                pointObj = this.onboarding.valueOfVariable(mapComponent.getEnd());
                if (pointObj instanceof GSPosition)
                    end = (GSPosition)pointObj;
                else
                    start = null;

                mapView.setMap(start, end, (float)mapComponent.getZoom());

                OnboardingMapArrowView arrowView = (OnboardingMapArrowView) mapLayout.findViewById(R.id.mapArrow);
                arrowView.setMap(mapView, start, end);

                // hasRatio and ratio are handed to OnboardingViewGroup through its layout params,
                // and the same 0.75 is used for images and date pickers.
                OnboardingViewGroup.LayoutParams params = new OnboardingViewGroup.LayoutParams(OnboardingViewGroup.LayoutParams.MATCH_PARENT, OnboardingViewGroup.LayoutParams.WRAP_CONTENT);
                params.hasRatio = true;
                params.ratio = 0.75f;
                this.view.addView(mapLayout, params);

                componentViews.put(componentIDX, mapLayout);
            }

            // Images
            else if (component instanceof OnboardingImageComponent) {
                OnboardingImageComponent imageComponent = (OnboardingImageComponent)component;
                // Images also sit outside cards, so the card is closed.
                this.cardStack = null;
                this.lastText = false;

                BorderedImageView imageView = new BorderedImageView(this.context);
                imageView.setHasRoundedCorners(false);
                imageView.setHasPadding(false);
                imageView.setHasBorder(false);
                imageView.setScaleToClip(false);
                // Loading starts only when the URL evaluates to a non-null string; otherwise the
                // image view stays empty.
                String imageSource = this.onboarding.evaluateString(imageComponent.getUrl());
                if (imageSource != null)
                    imageView.loadUrlImage(imageSource);

                OnboardingViewGroup.LayoutParams params = new OnboardingViewGroup.LayoutParams(OnboardingViewGroup.LayoutParams.MATCH_PARENT, OnboardingViewGroup.LayoutParams.WRAP_CONTENT);
                params.hasRatio = true;
                params.ratio = 0.75f;
                this.view.addView(imageView, params);

                componentViews.put(componentIDX, imageView);
            }

            // Text areas
            else if (component instanceof OnboardingTextAreaComponent) {
                OnboardingTextAreaComponent textComponent = (OnboardingTextAreaComponent)component;
                // Text areas are added straight to the root, outside any card, with default layout
                // params.
                this.cardStack = null;
                this.lastText = false;

                View textLayout = this.inflater.inflate(R.layout.onboarding_textarea, null);
                this.view.addView(textLayout);
                componentViews.put(componentIDX, textLayout);

                String contents = this.onboarding.valueOfVariableAsString(textComponent.getVariable());
                String prompt = this.onboarding.evaluateString(textComponent.getPrompt());

                final EditText textView = (EditText) textLayout.findViewById(R.id.textView);
                textView.setText(contents);
                textView.setHint(prompt);

                // Only required components are watched. Each edit calls requiredContentsChanged so
                // the host can re-check the page. The delegate is read when the edit happens, so
                // one set after build is still notified.
                if (component.isRequired()) {
                    textView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            if (pickerDelegate != null)
                                pickerDelegate.requiredContentsChanged();
                        }
                    });
                }
            }

            // Text field
            else if (component instanceof OnboardingTextFieldComponent) {
                OnboardingTextFieldComponent textComponent = (OnboardingTextFieldComponent)component;

                // Inputs join the open card only when it already holds inputs, and a hairline goes
                // between them. E.g. text, field, field gives card 1 with the text, then card 2
                // with field, hairline, field.
                if (this.cardStack == null || this.textFlag) {
                    this.createCard();
                    this.textFlag = false;
                } else {
                    this.createHairline();
                }
                this.lastText = false;

                View textLayout = this.inflater.inflate(R.layout.onboarding_textfield, null);
                this.cardStack.addView(textLayout);
                componentViews.put(componentIDX, textLayout);

                String contents = this.onboarding.valueOfVariableAsString(textComponent.getVariable());
                String prompt = this.onboarding.evaluateString(textComponent.getPrompt());
                String label = this.onboarding.evaluateString(textComponent.getLabel());

                LabelView labelView = (LabelView)textLayout.findViewById(R.id.prompt);
                labelView.setText(label);

                final EditText textView = (EditText) textLayout.findViewById(R.id.textView);
                textView.setText(contents);
                textView.setHint(prompt);

                if (component.isRequired()) {
                    textView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            if (pickerDelegate != null)
                                pickerDelegate.requiredContentsChanged();
                        }
                    });
                }
            }

            // Integer
            else if (component instanceof OnboardingIntegerFieldComponent) {
                OnboardingIntegerFieldComponent picker = (OnboardingIntegerFieldComponent)component;

                if (this.cardStack == null || this.textFlag) {
                    this.createCard();
                    this.textFlag = false;
                } else {
                    this.createHairline();
                }

                this.lastText = false;

                OnboardingIntegerPickerView fieldView = (OnboardingIntegerPickerView) this.inflater.inflate(R.layout.onboarding_integerfield, null);
                this.cardStack.addView(fieldView);
                componentViews.put(componentIDX, fieldView);

                String label = this.onboarding.evaluateString(picker.getLabel());
                Object obj = this.onboarding.valueOfVariable(picker.getVariable());
                OnboardingVariable varType = this.onboarding.variableType(picker.getVariable());

                fieldView.setLabel(label);
                // A missing or non-numeric value shows 0; a double such as 3.9 is truncated to 3.
                if (obj instanceof Number) {
                    fieldView.setValue(((Number)obj).intValue());
                } else {
                    fieldView.setValue(0);
                }
                // The casts truncate the variable's min and max toward zero. Without a varType
                // the view keeps its default range, as the pickers below skip their setup.
                if (varType != null)
                    fieldView.setRange((int)varType.getMinValue(), (int)varType.getMaxValue());

                if (component.isRequired()) {
                    // Every counter change calls requiredContentsChanged, the same as the text
                    // watchers.
                    CounterButton counterButton = fieldView.findViewById(R.id.counterButton);
                    counterButton.addListener(counterButton1 -> {
                        if (pickerDelegate != null)
                            pickerDelegate.requiredContentsChanged();
                    });
                }
            }

            // Switch
            else if (component instanceof OnboardingSwitchComponent) {
                OnboardingSwitchComponent picker = (OnboardingSwitchComponent)component;

                if (this.cardStack == null || this.textFlag) {
                    this.createCard();
                    this.textFlag = false;
                } else {
                    this.createHairline();
                }
                this.lastText = false;

                View switchLayout = this.inflater.inflate(R.layout.onboarding_switch, null);
                this.cardStack.addView(switchLayout);
                componentViews.put(componentIDX, switchLayout);

                LabelView labelView = (LabelView)switchLayout.findViewById(R.id.prompt);
                Switch switchView = (Switch) switchLayout.findViewById(R.id.button);

                // Any value that is not a Boolean leaves the switch as inflated. No change
                // listener is added, so toggling it never calls the delegate.
                Object obj = this.onboarding.valueOfVariable(picker.getVariable());
                if (obj instanceof Boolean)
                    switchView.setChecked((Boolean)obj);

                labelView.setText(this.onboarding.evaluateString(picker.getLabel()));
            }

            // Picker
            else if (component instanceof OnboardingEnumerationPicker) {
                OnboardingEnumerationPicker picker = (OnboardingEnumerationPicker) component;
                // The word cloud is full width, so the card is closed.
                this.cardStack = null;
                this.lastText = false;

                WordCloudView pickerView = new WordCloudView(this.context);
                // The component's width sets how many word buttons go in each row.
                pickerView.setButtonsPerRow(picker.getWidth());
                pickerView.setDesnakify(true);
                this.view.addView(pickerView);
                componentViews.put(componentIDX, pickerView);

                OnboardingVariable varType = this.onboarding.variableType(picker.getVariable());
                // Without a variable type or an enumerator list, the cloud is added but gets no
                // words or selection.
                if (varType != null) {
                    List<String> possibleValues = varType.getEnumerator();
                    if (possibleValues != null) {
                        pickerView.setWords(possibleValues);

                        Object currentValue = this.onboarding.valueOfVariable(picker.getVariable());
                        // A single string becomes a one-element selection, a collection is used as
                        // is, and anything else clears the selection.
                        if (currentValue instanceof String) {
                            List<String> currentValues = new ArrayList<String>();
                            currentValues.add((String)currentValue);
                            pickerView.setSelectedWords(currentValues);
                        } else if (currentValue instanceof Collection) {
                            pickerView.setSelectedWords((Collection<String>)currentValue);
                        } else {
                            pickerView.setSelectedWords(null);
                        }

                        // Only the enumeration value type switches to single selection; other
                        // types never call setSingleSelect.
                        if (varType.getValueType() == OnboardingVariable.Type.enumeration)
                            pickerView.setSingleSelect(true);
                    }
                }
            }

            // Compact enumeration pickers
            else if (component instanceof OnboardingCompactFieldPicker) {
                OnboardingCompactFieldPicker picker = (OnboardingCompactFieldPicker) component;

                if (this.cardStack == null || this.textFlag) {
                    this.createCard();
                    this.textFlag = false;
                } else {
                    this.createHairline();
                }
                this.lastText = false;

                final OnboardingCompactPickerView pickerView = (OnboardingCompactPickerView) this.inflater.inflate(R.layout.onboarding_compactfield, null);
                this.cardStack.addView(pickerView);
                // A fixed 50dp row height, replacing whatever the inflated layout declared.
                pickerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * this.density)));
                componentViews.put(componentIDX, pickerView);

                OnboardingVariable varType = this.onboarding.variableType(picker.getVariable());
                // Words, selection, label and the click listener are all set only when the
                // variable has a type with an enumerator; otherwise the row stays blank and cannot
                // be tapped.
                if (varType != null) {
                    List<String> possibleValues = varType.getEnumerator();
                    if (possibleValues != null) {
                        pickerView.setWords(possibleValues);

                        Object currentValue = this.onboarding.valueOfVariable(picker.getVariable());
                        if (currentValue instanceof String) {
                            List<String> currentValues = new ArrayList<String>();
                            currentValues.add((String)currentValue);
                            pickerView.setSelectedWords(currentValues);
                        } else if (currentValue instanceof Collection) {
                            pickerView.setSelectedWords((Collection<String>)currentValue);
                        } else {
                            pickerView.setSelectedWords(null);
                        }

                        if (varType.getValueType() == OnboardingVariable.Type.enumeration)
                            pickerView.setSingleSelect(true);

                        pickerView.setLabel(this.onboarding.evaluateString(picker.getLabel()));

                        // The listener hands the view and its component to the delegate, which
                        // runs the actual choice.
                        if (pickerDelegate != null) {
                            pickerView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    pickerDelegate.runPicker(pickerView, picker);
                                }
                            });
                        }
                    }
                }
            }

            // Date pickers
            else if (component instanceof OnboardingDatePicker) {
                OnboardingDatePicker pickerComp = (OnboardingDatePicker) component;
                // The date picker is full width at a 0.75 ratio, outside any card.
                this.cardStack = null;
                this.lastText = false;

                OnboardingDateView dateView = (OnboardingDateView) this.inflater.inflate(R.layout.onboarding_datepicker, null);
                OnboardingViewGroup.LayoutParams params = new OnboardingViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.hasRatio = true;
                params.ratio = 0.75f;
                this.view.addView(dateView, params);
                componentViews.put(componentIDX, dateView);

                Object currentValue = this.onboarding.valueOfVariable(pickerComp.getVariable());
                // A GregorianDate is set as a date; a java.util.Date goes through setDateTime. Any
                // other value leaves the picker unset.
                if (currentValue instanceof GregorianDate) {
                    dateView.setDate((GregorianDate) currentValue);
                } else if (currentValue instanceof Date) {
                    dateView.setDateTime((Date) currentValue);
                }

                if (component.isRequired()) {
                    // Only tapping a day notifies the delegate; setting the initial date above
                    // does not go through this listener.
                    DayPickerView dayPicker = dateView.findViewById(R.id.dayPicker);
                    dayPicker.setOnSelectDate(new DayPickerView.OnSelectDate() {
                        @Override
                        public void selectDate(GregorianDate date) {
                            if (pickerDelegate != null)
                                pickerDelegate.requiredContentsChanged();
                        }
                    });
                }

            }

            // Citizenship
            else if (component instanceof OnboardingCitizenshipPickerComponent) {
                OnboardingCitizenshipPickerComponent picker = (OnboardingCitizenshipPickerComponent) component;

                if (this.cardStack == null || this.textFlag) {
                    this.createCard();
                    this.textFlag = false;
                } else {
                    this.createHairline();
                }
                this.lastText = false;

                final OnboardingPickerButtonView pickerView = (OnboardingPickerButtonView) this.inflater.inflate(R.layout.onboarding_pickerfield, null);
                this.cardStack.addView(pickerView);
                componentViews.put(componentIDX, pickerView);

                // The stored value is treated as an ISO 3166 code. An unknown or missing code
                // shows an empty value, while the raw code is still kept as the view's extra.
                String citizenship = this.onboarding.valueOfVariableAsString(picker.getVariable());
                String label = this.onboarding.evaluateString(picker.getLabel());
                String value = "";
                UN.Country country = UN.getShared().findByISO3166_2(citizenship);
                if (country != null)
                    value = country.name;

                pickerView.setLabel(label);
                pickerView.setValue(value);
                pickerView.setExtra(citizenship);

                if (pickerDelegate != null) {
                    pickerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pickerDelegate.runCitizenshipPicker(pickerView, picker);
                        }
                    });
                }
            }

            // City
            else if (component instanceof OnboardingCityPickerComponent) {
                OnboardingCityPickerComponent picker = (OnboardingCityPickerComponent) component;

                if (this.cardStack == null || this.textFlag) {
                    this.createCard();
                    this.textFlag = false;
                } else {
                    this.createHairline();
                }
                this.lastText = false;

                final OnboardingPickerButtonView pickerView = (OnboardingPickerButtonView) this.inflater.inflate(R.layout.onboarding_pickerfield, null);
                this.cardStack.addView(pickerView);
                componentViews.put(componentIDX, pickerView);

                // The stored string is shown as is, with no lookup.
                String city = this.onboarding.valueOfVariableAsString(picker.getVariable());

                pickerView.setLabel(this.onboarding.evaluateString(picker.getLabel()));
                pickerView.setValue(city);

                if (pickerDelegate != null) {
                    pickerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pickerDelegate.runCityPicker(pickerView, picker);
                        }
                    });
                }
            }

            // Dependents
            else if (component instanceof OnboardingDependentsPickerComponent) {
                OnboardingDependentsPickerComponent picker = (OnboardingDependentsPickerComponent) component;

                if (this.cardStack == null || this.textFlag) {
                    this.createCard();
                    this.textFlag = false;
                } else {
                    this.createHairline();
                }
                this.lastText = false;

                final OnboardingPickerButtonView pickerView = (OnboardingPickerButtonView) this.inflater.inflate(R.layout.onboarding_pickerfield, null);
                this.cardStack.addView(pickerView);
                componentViews.put(componentIDX, pickerView);

                pickerView.setLabel(this.onboarding.evaluateString(picker.getLabel()));
                // The value always starts blank here, whatever the variable holds.
                pickerView.setValue("");

                if (pickerDelegate != null) {
                    pickerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pickerDelegate.runDependentsPicker(pickerView, picker);
                        }
                    });
                }
            }

            // Incremented for every component, matched or not, so the map keys stay aligned with
            // page positions.
            componentIDX++;
        }

        return new Results(this.view, componentViews);
    }

    /**
     * Exposed so callers can convert dp to pixels with the same factor.
     */
    public float getDensity() {
        return density;
    }

    public float getScaleDensity() {
        return scaleDensity;
    }

    /**
     * Holds what build returns: the root view and the component-index-to-view map, both shared
     * with the builder and not copied.
     */
    public static class Results {
        private OnboardingViewGroup rootView;
        private HashMap<Integer,View> views;

        public Results(OnboardingViewGroup rootView, HashMap<Integer,View> views) {
            this.rootView = rootView;
            this.views = views;
        }

        public OnboardingViewGroup getRootView() {
            return rootView;
        }

        public HashMap<Integer, View> getViews() {
            return views;
        }
    }
}
