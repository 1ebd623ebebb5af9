/*
 * Custom-drawn phone number field that keeps its digits in a SpannableStringBuilder with a
 * selection and splits them into a left country-code column and a centred, formatted remainder.
 * Every change to the buffer must be followed by reformatFields, which derives flagPrefix, prefix
 * and postfix, and then repositionCursor, which measures those same strings to place the caret
 * rectangle. onDraw paints from these fields too, so all three steps must stay in step.
 * Soft-keyboard input goes through a cached PhoneEditorInputConnection that is handed this view,
 * and refreshDisplay runs the full reformat, reposition, redraw and notify sequence. A tap on the
 * left column runs the country-code responder instead of opening the keyboard, and a posted
 * runnable blinks the caret while the view has focus.
 */
package com.gartavex.gartavex.view.phonenumber;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class PhoneNumberEditor extends View {

    /**
     * Full update after the buffer changes. Fields come first because repositionCursor measures
     * them, then the caret rectangle, a redraw, and last the listener. The listener gets the
     * result of getPhoneNumber, which may be an empty string.
     */
    void refreshDisplay() {
        reformatFields();
        repositionCursor();
        invalidate();
        if (onPhoneNumberChanged != null) {
            onPhoneNumberChanged.update(getPhoneNumber());
        }
    }

    /**
     * Caret blink half-period in milliseconds: the caret shows for one period and hides for the
     * next.
     */
    private static final int BLINKRATE = 500;

    private Path outlinePath;
    private SpannableStringBuilder editor;
    private TextPaint paint;
    private float displayDensity;
    private float scaleDensity;
    /**
     * Width in pixels of the left country-code column. It is also the tap boundary used by
     * onTouchEvent, and it is zero until the view has a size.
     */
    private float ccWidth;
    private PhoneEditorInputConnection inputConnection;
    /**
     * Mirrors focus; the caret and the selection highlight are drawn only while this is set.
     */
    private boolean cursorVisibleFlag;
    /**
     * True when the selection is collapsed, so cursorPosition is a thin caret rather than a
     * highlighted range.
     */
    private boolean cursorLine;
    private Rect cursorPosition = new Rect();
    /**
     * Current blink phase; the caret is drawn only while this is true.
     */
    private boolean cursorToggle;
    private boolean runRefreshTimer;
    /**
     * Set while a blink callback is posted, so that at most one chain of callbacks is pending.
     */
    private boolean waitingForTimer;
    private String prefix;
    private String postfix;
    private String flagPrefix;
    private Typeface font;

    public PhoneNumberEditor(Context context) {
        super(context);
        internalInit();
    }

    public PhoneNumberEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public PhoneNumberEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        internalInit();
    }

    public PhoneNumberEditor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit();
    }

    private void internalInit() {

        // The buffer must exist before setDefaultEntry fills it below.
        initEditor();

        // Pixels per density-independent pixel, e.g. 480 dpi / 160 = 3.0. It sets the outline
        // stroke, the corner radius and the caret width.
        displayDensity = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;

        paint = new TextPaint(); //get paint and set text size
        paint.setAntiAlias(true);

        Theme theme = ThemeStore.shared.getCurrentTheme();
        paint.setTypeface(theme.getFontTypeface());
        // 17 scaled pixels, so the text follows the user's font-size setting.
        paint.setTextSize(17 * scaleDensity);

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The outline path and column width depend on the view size, and the caret x
                // positions depend on the column width, so they are recomputed in this order.
                rebuildClipping();
                repositionCursor();
            }
        });

        // At construction the size is still zero, so this yields only an empty path and a ccWidth
        // of 0 until the first layout.
        rebuildClipping();

        setDefaultEntry();
    }

    /**
     *
     * React to the size change of the view
     */
    private void rebuildClipping() {

        int width = getWidth();
        int height = getHeight();

        // Corner radius of 8 density-independent pixels.
        float radius = displayDensity * 8;

        outlinePath = new Path();

        if (width == 0 || height == 0) {
            ccWidth = 0;
            return;
        }

        // Inset by half the stroke width so the outline stroke drawn in onDraw lies wholly inside
        // the view bounds.
        float halfStroke = displayDensity / 2;

        outlinePath.addRoundRect(halfStroke, halfStroke, width - halfStroke, height - halfStroke, radius, radius, Path.Direction.CW);

        // The column starts at the width of six 'M' characters, is raised to at least the view
        // height and is capped at a third of the width. For example, width 900, height 150 and a
        // measured 200 give 200; a width of 450 caps it at 150.
        ccWidth = paint.measureText("MMMMMM");

        if (ccWidth < height) {
            ccWidth = height;
        }

        float maxWidth = width / 3;

        if (ccWidth > maxWidth) {
            ccWidth = maxWidth;
        }

    }

    /**
     * Returns the two-letter country code in upper case, taken from the SIM first and, on non-CDMA
     * phones, from the network. It returns null when neither gives exactly two characters or when
     * any call throws, such as on a null service.
     */
    private static String getSIMCardISO2Code(Context activity) {

        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountryIso = telephonyManager.getSimCountryIso();
            if (simCountryIso != null && simCountryIso.length() == 2) { // SIM country code is available
                return simCountryIso.toUpperCase();
            } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not CDMA
                String networkCountryIso = telephonyManager.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2) { // network country code is available
                    return networkCountryIso.toUpperCase();
                }
            }
        } catch (Throwable ignored) {
            // fine, no ISO code
        }
        return null;
    }

    /**
     * Resets the buffer to the dialing prefix mapped from the SIM or network country, falling back
     * to the ISO3 country of the configured locale. The buffer is left empty when no mapping
     * exists, and the caret goes to the end. Unlike refreshDisplay, it neither redraws nor
     * notifies the listener.
     */
    public void setDefaultEntry() {

        editor.clear();

        String iso2 = PhoneNumberEditor.getSIMCardISO2Code(getContext());

        String defaultValue;

        if (iso2 != null) {
            defaultValue = ISOMapPrefix.shared.iso2CharPrefix(iso2);
        } else {
            String iso3 = getResources().getConfiguration().locale.getISO3Country();
            defaultValue = ISOMapPrefix.shared.iso3CharPrefix(iso3);
        }

        if (defaultValue != null) {
            editor.append(defaultValue);
        }

        Selection.setSelection(editor, editor.length());
        reformatFields();
        repositionCursor();
    }

    /**
     * Keeps only ASCII digits, so "+1 (555) 010-9999" becomes "15550109999". Input with no digits
     * restores the default entry instead of leaving the buffer empty. In both cases the caret ends
     * up at the end and refreshDisplay notifies the listener.
     */
    public void setPhoneNumber(CharSequence number) {

        StringBuilder newValue = new StringBuilder();

        int count = number.length();

        for (int i = 0; i < count; i++) {
            char digit = number.charAt(i);
            if (digit >= '0' && digit <= '9') {
                newValue.append(digit);
            }
        }

        if (newValue.length() == 0) {
            setDefaultEntry();
        } else {
            editor.clear();
            editor.append(newValue);
            Selection.setSelection(editor, editor.length());
        }
        refreshDisplay();

    }

    /**
     * Replaces the leading country code with the given one and keeps the rest of the number; when
     * no code is recognised, the prefix replaces the whole buffer. For example, if the first 2
     * digits of "4420..." form the code, passing "33" yields "3320...". The result passes through
     * setPhoneNumber, so non-digits in the prefix are dropped.
     */
    public void setCountryPrefix(String prefix) {

        int currentLength = editor.length();
        int existingPrefix = CodePrefix.shared.prefixLength(editor);

        if (existingPrefix == 0) {
            setPhoneNumber(prefix);
        } else {
            setPhoneNumber(prefix + editor.subSequence(existingPrefix, currentLength));
        }
    }

    /**
     * With no recognised code the whole buffer is returned, which may be empty.
     */
    public String getCountryPrefix() {
        int len = CodePrefix.shared.prefixLength(editor);
        if (len == 0) {
            return editor.toString();
        }
        return editor.subSequence(0, len).toString();
    }

    /**
     * Returns "+" followed by all buffer digits. It returns an empty string while the buffer is
     * empty, holds no recognised country code, or holds nothing beyond the code, so listeners see
     * a value only once there are digits after the code.
     */
    public String getPhoneNumber() {

        if (editor.length() == 0) {
            return "";
        }

        int prefixLength = CodePrefix.shared.prefixLength(editor);

        if (prefixLength == 0) {
            return "";
        }

        if (prefixLength >= editor.length()) {
            return "";
        }

        return "+" + editor.toString();
    }

    /**
     * Run instead of opening the keyboard when the left column is tapped.
     */
    private Runnable countryCodeResponder;

    public void setCountryCodeResponder(Runnable r) {
        countryCodeResponder = r;
    }

    public Runnable getCountryCodeResponder() {
        return countryCodeResponder;
    }

    /**
     * Called when something in the reformat fields changes.
     */
    public interface OnPhoneNumberChanged {
        /**
         * Receives the same value as getPhoneNumber after every refreshDisplay.
         */
        void update(String phoneNumber);
    }

    private OnPhoneNumberChanged onPhoneNumberChanged;

    public void setOnPhoneNumberChanged(OnPhoneNumberChanged listener) {
        onPhoneNumberChanged = listener;
    }

    public OnPhoneNumberChanged getOnPhoneNumberChanged() {
        return onPhoneNumberChanged;
    }

    private void initEditor() {

        setFocusable(true);
        setFocusableInTouchMode(true);

        editor = new SpannableStringBuilder();

        // Focus changes start and stop the caret blink through needsCursor.
        setOnFocusChangeListener((v, hasFocus) -> {
            PhoneNumberEditor.this.needsCursor(hasFocus);
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release is handled. Returning true for every event keeps the view receiving the
        // rest of a gesture after ACTION_DOWN.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            requestFocus();
            float touchPoint = event.getX();
            // Taps in the country-code column go to the responder and return before the keyboard
            // toggle. Without a responder they fall through and toggle the keyboard like any other
            // tap.
            if (touchPoint < ccWidth && countryCodeResponder != null) {
                countryCodeResponder.run();
                return true;
            }
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Shows or hides the soft keyboard depending on its current state.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        return true;
    }

    private Runnable onPhoneEditorDone;

    /**
     * Called after the user chooses done.
     *
     * @param r the runnable.
     */
    public void setOnPhoneEditorDone(Runnable r) {
        onPhoneEditorDone = r;
    }

    public Runnable getOnPhoneEditorDone() {
        return onPhoneEditorDone;
    }

    protected void processPhoneEditorDone() {
        if (onPhoneEditorDone != null) {
            onPhoneEditorDone.run();
        }
    }

    /**
     * Exposes the live buffer; changes made through it show on screen only after refreshDisplay.
     */
    SpannableStringBuilder getEditor() {
        return editor;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    /**
     * Declares a phone-class keyboard with a Done action and no rich content. The same input
     * connection is returned on every call; it is created on the first one.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        outAttrs.actionId = EditorInfo.IME_ACTION_DONE;
        outAttrs.actionLabel = "Done";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            outAttrs.contentMimeTypes = null;
        }
        outAttrs.hintText = "Enter a phone number";
        outAttrs.initialSelEnd = 0;
        outAttrs.initialSelStart = 0;
        outAttrs.inputType = InputType.TYPE_CLASS_PHONE;
        outAttrs.label = "Enter a phone number";

        if (inputConnection == null) {
            inputConnection = new PhoneEditorInputConnection(this);
        }
        return inputConnection;
    }

    /**
     * Blinking runs only for a focused, collapsed caret; a selected range is drawn as a static
     * highlight instead.
     */
    private void needsCursor(boolean visible) {
        cursorVisibleFlag = visible;
        if (visible && cursorLine) {
            setRunRefreshTimer(true);
        } else {
            setRunRefreshTimer(false);
        }
    }

    /**
     * Posts a callback that flips the blink phase, redraws and posts the next callback while
     * runRefreshTimer is still set. When the timer is switched off, the pending callback still
     * fires once and then ends the chain.
     */
    private void runDelayed() {
        waitingForTimer = true;
        Runnable runnable = new Runnable() {
            public void run() {
                waitingForTimer = false;
                cursorToggle = !cursorToggle;
                invalidate();
                if (runRefreshTimer) {
                    runDelayed();
                }
            }
        };

        postDelayed(runnable, BLINKRATE);
    }

    /**
     * Acts only on a change. If the timer is switched on while a callback is still pending, that
     * callback continues the chain, so no second one is posted. A fresh start begins in the hidden
     * phase, so the caret first appears after one BLINKRATE.
     */
    private void setRunRefreshTimer(boolean runRefreshTimer) {
        if (this.runRefreshTimer != runRefreshTimer) {
            this.runRefreshTimer = runRefreshTimer;
            if (this.runRefreshTimer) {
                if (!waitingForTimer) {
                    cursorToggle = false;
                    runDelayed();
                }
            }
        }
    }

    /**
     * Screen x of the gap before buffer index n. It uses the same centring as the StaticLayouts in
     * onDraw so the caret lines up with the drawn text. It needs reformatFields to have set
     * prefix, postfix and flagPrefix first.
     */
    private int characterXPos(int n) {

        Rect r = new Rect();

        float left, width;

        int prefixLength = CodePrefix.shared.prefixLength(editor);

        if (editor.length() > 0 && editor.charAt(0) == '0') {

            // A leading '0' is shown entirely as the postfix, which is the buffer itself.
            left = paint.measureText(postfix, 0, n);
            width = paint.measureText(postfix);

            // Centres within the area right of the column: with width 900, ccWidth 200 and a
            // postfix 300 pixels wide, the text starts at (700 - 300) / 2 + 200 = 400.
            left += ((getWidth() - ccWidth) - width) / 2 + ccWidth;

        } else if (prefixLength == 0 || n < prefixLength) {

            // Indices inside the code are shifted past the flag text, which is drawn before the
            // prefix.
            int flagMax = n + flagPrefix.length();

            String prefixText = flagPrefix + prefix;

            left = paint.measureText(prefixText, 0, flagMax);
            width = paint.measureText(prefixText);

            left += (ccWidth - width) / 2;

        } else {

            // Maps the buffer index to its index in the formatted postfix, which contains added
            // separators. If no position is found or the lookup throws, the caret goes to the end
            // of the postfix.
            int last;
            try {
                last = PhoneFormat.shared.findSequencePosition(editor, n);
                if (last == -1) {
                    last = postfix.length();
                }
            } catch (Throwable t) {
                last = postfix.length();
            }

            left = paint.measureText(postfix, 0, last);

            width = paint.measureText(postfix);

            left += ((getWidth() - ccWidth) - width) / 2 + ccWidth;
        }

        return (int) left;
    }

    /**
     * Builds cursorPosition from the selection and sets cursorLine. After the swap, pos holds the
     * larger end. The rectangle is centred vertically on the font's full height.
     */
    private void repositionCursor() {

        int pos = Selection.getSelectionStart(editor);
        int pos2 = Selection.getSelectionEnd(editor);

        if (pos < pos2) {
            pos = pos2;
            pos2 = Selection.getSelectionStart(editor);
        }

        int left = 0, top = 0, legibleHeight = 0;

        Paint.FontMetrics m = paint.getFontMetrics();

        legibleHeight = (int) (m.bottom - m.top);
        top = ((getHeight() - legibleHeight) / 2);

        // a selected range leaves the cursor rectangle unchanged
        if (pos == pos2) {
            left = characterXPos(pos);

            int n;

            if (pos2 == pos) {
                // A caret is one density-independent pixel wide.
                n = left + (int) displayDensity;
                cursorLine = true;
            } else {
                n = characterXPos(pos2);
                cursorLine = false;
            }

            cursorPosition.set(left, top, n, top + legibleHeight);
        } else {
            cursorLine = false;
        }
    }

    /**
     * Splits the buffer into flagPrefix, prefix and postfix for drawing and caret placement. An
     * empty buffer gives a bare "+", and a leading '0' puts the whole buffer in the right-hand
     * area. Otherwise the recognised code goes left with its flag text and the remainder is
     * formatted.
     */
    private void reformatFields() {

        if (editor.length() == 0) {
            flagPrefix = "+";
            prefix = "";
            postfix = "";
            return;
        }

        if (editor.charAt(0) == '0') {
            flagPrefix = "+";
            prefix = "";
            postfix = editor.toString();
            return;
        }

        int prefixLength = CodePrefix.shared.prefixLength(editor);

        if (prefixLength == 0) {
            // numbers that do not start with country code are entered as-is
            flagPrefix = "";
            prefix = editor.toString();
            postfix = "";
            return;
        }

        prefix = editor.subSequence(0, prefixLength).toString();

        // The flag text gets a trailing space to separate it from the code, or falls back to "+".
        // Any exception from these lookups leaves "+" and the unformatted digits after the code.
        try {
            flagPrefix = FlagPrefix.shared.flagPrefix(editor);
            if (flagPrefix == null) {
                flagPrefix = "+";
            } else {
                flagPrefix = flagPrefix + " ";
            }
            postfix = PhoneFormat.shared.formatSuffix(editor, true);
            if (postfix == null) {
                postfix = "";
            }
        } catch (Throwable t) {
            flagPrefix = "+";
            String fs = editor.toString();
            int prefixSkip = CodePrefix.shared.prefixLength(fs);
            postfix = fs.substring(prefixSkip);
        }
    }

    /**
     * Paints in a fixed order: the background fill, then everything else clipped to the rounded
     * outline, then the outline stroke, and the blinking caret last so nothing covers it.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        Theme theme = ThemeStore.shared.getCurrentTheme();

        int w = getWidth();
        int h = getHeight();

        paint.setAntiAlias(true);

        canvas.drawColor(Color.TRANSPARENT);

        int primary, foreground, foregroundDescription, background, backgroundSelected;

        if (isEnabled()) {
            // enabled state
            primary = theme.color.primaryRingColor;
            foreground = theme.color.body;
            foregroundDescription = theme.color.disabledBody;
            background = theme.color.background;
            backgroundSelected = theme.color.backgroundSecondary;
        } else {
            // disabled state
            primary = theme.color.disabledPrimary;
            foreground = theme.color.disabledBody;
            foregroundDescription = theme.color.disabledBody;
            background = theme.color.backgroundSecondary;
            backgroundSelected = theme.color.backgroundSecondary;
        }
        int selectedText = theme.color.selectBackground;

        paint.setColor(background);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(outlinePath, paint);

        canvas.save();
        canvas.clipPath(outlinePath);

        // A selected range is highlighted beneath the text; a collapsed caret is drawn at the end
        // instead.
        if (isEnabled() && cursorVisibleFlag && !cursorLine) {
            paint.setColor(selectedText);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(cursorPosition, paint);
        }

        paint.setColor(backgroundSelected);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, ccWidth, h, paint);

        paint.setColor(foreground);

        String flagText = flagPrefix + prefix;

        // The prefix text is centred in the column and ellipsized if it is wider than ccWidth;
        // characterXPos assumes this centring.
        Layout l = new StaticLayout(flagText, 0, flagText.length(), paint, (int) ccWidth,
                Layout.Alignment.ALIGN_CENTER,
                1.0f, 0.0f, true, TextUtils.TruncateAt.END, (int) ccWidth);

        int t = (h - l.getHeight()) / 2;

        canvas.save();
        canvas.translate(0, t);
        l.draw(canvas);
        canvas.restore();

        String textToDraw = postfix;

        // An empty buffer shows a placeholder in the description colour instead of the blank
        // postfix.
        if (editor.length() == 0) {
            paint.setColor(foregroundDescription);
            textToDraw = "Phone Number";
        }

        l = new StaticLayout(textToDraw, 0, textToDraw.length(), paint, (int) (w - ccWidth),
                Layout.Alignment.ALIGN_CENTER,
                1.0f, 0.0f, true, TextUtils.TruncateAt.END, (int) (w - ccWidth));

        t = (h - l.getHeight()) / 2;

        canvas.save();
        canvas.translate(ccWidth, t);
        l.draw(canvas);
        canvas.restore();

        // Ends the clip saved before the selection highlight, so the outline stroke is drawn
        // unclipped.
        canvas.restore();

        paint.setColor(primary);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke of one density-independent pixel, matching the half-stroke inset in
        // rebuildClipping.
        paint.setStrokeWidth(displayDensity);
        canvas.drawPath(outlinePath, paint);

        if (isEnabled() && cursorVisibleFlag && cursorLine && cursorToggle) {
            paint.setColor(foreground);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(cursorPosition, paint);
        }
    }

}
