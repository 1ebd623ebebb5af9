/*
 * Read-only phone number display whose digits arrive through appendDigit, deleteDigit,
 * setPhoneNumber and longPressZero rather than through a keyboard. Each change runs
 * reformatFields, which splits the buffer into flagPrefix, prefix and postfix by the same rules as
 * the editor and requests a redraw. onDraw renders the number as one centred line, shrinking the
 * font until it fits, and records the horizontal span of the country code. onTouchEvent compares
 * taps against the span from the last draw and runs the country-code responder on a hit.
 */
package com.gartavex.gartavex.view.phonenumber;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.C;

public class PhoneNumberView extends View {

    private PrivateStringBuilder editor;
    private TextPaint paint;
    private float displayDensity;
    private float scaleDensity;
    /**
     * Tap span of the country code in view coordinates, computed by onDraw. Both are 0 before the
     * first draw, so no tap matches until then.
     */
    private float ccLeft, ccRight;
    private String prefix;
    private String postfix;
    private String flagPrefix;
    private Typeface font;

    public PhoneNumberView(Context context) {
        super(context);
        internalInit();
    }

    public PhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public PhoneNumberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        internalInit();
    }

    public PhoneNumberView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit();
    }

    private void internalInit() {

        editor = new PrivateStringBuilder(); //make an editor

        displayDensity = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;

        paint = new TextPaint(); //get paint and set text size
        paint.setAntiAlias(true);

        // No text size is set here because onDraw picks one on each draw to fit the width.
        font = ResourcesCompat.getFont(getContext(), R.font.avenirbook);
        paint.setTypeface(font);

        setDefaultEntry();
    }

    private Runnable countryCodeResponder;

    public void setCountryCodeResponder(Runnable r) {
        countryCodeResponder = r;
    }

    public Runnable getCountryCodeResponder() {
        return countryCodeResponder;
    }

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
     * Same country lookup as the editor: the SIM or network ISO2 code, else the locale's ISO3
     * country. The buffer is left empty when no prefix is mapped.
     */
    public void setDefaultEntry() {

        editor.clear();

        String iso2 = PhoneNumberView.getSIMCardISO2Code(getContext());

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

        reformatFields();
    }

    public void setCountryPrefix(String prefix) {

        int currentLength = editor.length();
        int existingPrefix = CodePrefix.shared.prefixLength(editor);

        if (existingPrefix == 0) {
            setPhoneNumber(prefix);
        } else {
            setPhoneNumber(prefix + editor.subSequence(existingPrefix, currentLength));
        }
    }

    public String getCountryPrefix() {
        int len = CodePrefix.shared.prefixLength(editor);
        if (len == 0) {
            return editor.toString();
        }
        return editor.subSequence(0, len).toString();
    }

    /**
     * Unlike the editor, this returns any non-empty buffer with a leading "+", even one that holds
     * only a country code.
     */
    public String getPhoneNumber() {

        if (editor.length() == 0) {
            return "";
        }

        return "+" + editor.toString();
    }

    /**
     * Keeps ASCII digits only; if there are none, the default entry is restored.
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
            reformatFields();
        }

    }

    public void appendDigit(char digit) {
        editor.append(digit);
        reformatFields();
    }

    public void deleteDigit() {
        editor.deleteLastCharacter();
        reformatFields();
    }

    /**
     * Clears the number only when nothing is shown after the code: an empty buffer, a buffer with
     * no recognised code, or an empty formatter result. A buffer starting with '0' has a non-empty
     * postfix and is kept.
     */
    public void longPressZero() {

        if (postfix == null || postfix.length() == 0) {
            editor.clear();
            reformatFields();
        }
    }

    /**
     * Same split as in the editor but without the exception fallback, so exceptions from the flag
     * or format lookups are not caught here. Every branch ends with a redraw request.
     */
    private void reformatFields() {

        if (editor.length() == 0) {
            flagPrefix = "+";
            prefix = "";
            postfix = "";
            invalidate();
            return;
        }

        if (editor.charAt(0) == '0') {
            flagPrefix = "+";
            prefix = "";
            postfix = editor.toString();
            invalidate();
            return;
        }

        int prefixLength = CodePrefix.shared.prefixLength(editor);

        if (prefixLength == 0) {
            // numbers that do not start with country code are entered as-is
            flagPrefix = "";
            prefix = editor.toString();
            postfix = "";
            invalidate();
            return;
        }

        prefix = editor.subSequence(0, prefixLength).toString();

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

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float touchPoint = event.getX();
            // Strict comparisons against the span stored by the last onDraw.
            if (ccLeft < touchPoint && touchPoint < ccRight) {
                if (countryCodeResponder != null) {
                    countryCodeResponder.run();
                }
            }
        }
        return true;
    }


    @Override
    protected void onDraw(Canvas canvas) {

        int w = getWidth();
        int h = getHeight();

        paint.setAntiAlias(true);

        int foreground;

        canvas.drawColor(Color.TRANSPARENT);

        // Fixed black and light grey are used in the layout editor preview; otherwise the colours
        // come from the text_default and text_disabled_gray resources.
        if (isInEditMode()) {
            if (isEnabled()) {
                foreground = Color.BLACK;
            } else {
                foreground = Color.LTGRAY;
            }
        } else {
            if (isEnabled()) {
                foreground = C.color(getContext(), R.color.text_default);
            } else {
                foreground = C.color(getContext(), R.color.text_disabled_gray);
            }
        }

        paint.setColor(foreground);

        // The drawn line always starts with "+"; flagPrefix is used only below, to size the tap
        // span.
        String text = "+" + prefix + " " + postfix;

        // Tries 38, 37, ... density-independent pixels until the line fits the width, stopping at
        // 9 even if it still overflows. With density 2, size 38 is 76 pixels.
        int size = 38;
        while (true) {
            paint.setTextSize(size * displayDensity);
            if (paint.measureText(text) <= w || size <= 9) {
                break;
            }
            size--;
        }

        Layout l = new StaticLayout(text, 0, text.length(), paint, w,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, true, TextUtils.TruncateAt.END, w);

        float ccWidth = paint.measureText(flagPrefix + prefix);

        // Centres the laid-out line horizontally and the layout vertically.
        int x = (w - (int) l.getLineWidth(0)) / 2;
        int y = (h - l.getHeight()) / 2;

        ccLeft = x;
        ccRight = x + ccWidth;

        // The tap span is widened equally on both sides to at least 44 density-independent pixels.
        // With density 2 the minimum is 88: a 60-pixel span starting at x 10 gains 14 on each
        // side, giving -4 to 84. It is then shifted right to 0 to 88 so it starts inside the view.
        final float minTapWidth = 44 * displayDensity;
        float currentSize = (int) minTapWidth;

        if (ccRight - ccLeft < currentSize) {
            float slice = (currentSize - (ccRight - ccLeft)) / 2;
            ccLeft -= slice;
            ccRight += slice;
            if (ccLeft < 0) {
                float delta = ccLeft;
                ccLeft = 0;
                ccRight -= delta;
            }
        }

        canvas.save();
        canvas.translate(x, y);
        l.draw(canvas);
        canvas.restore();
    }
}
