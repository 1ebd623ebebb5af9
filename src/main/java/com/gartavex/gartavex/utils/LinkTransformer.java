package com.gartavex.gartavex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

public class LinkTransformer {

    /**
     * Returns true when any link was added. In that case the TextView also gets a
     * LinkMovementMethod, so taps reach the spans.
     */
    public static boolean addLinks(TextView tv) {
        CharSequence string = tv.getText();
        if (string instanceof Spannable) {
            if (addLinks((Spannable) string)) {
                addLinkMovementMethod(tv);
                return true;
            }
        } else {
            // Text that is not spannable is copied into a new Spannable. That copy is set back on
            // the view only when links were found; otherwise the view keeps its original text.
            Spannable spannable = SpannableString.valueOf(string);
            if (addLinks(spannable)) {
                addLinkMovementMethod(tv);
                tv.setText(spannable);
                return true;
            }
        }
        return false;
    }

    private static final void addLinkMovementMethod(TextView t) {
        MovementMethod m = t.getMovementMethod();
        // An existing LinkMovementMethod is kept, and none is installed when the view has
        // linksClickable turned off.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (t.getLinksClickable()) {
                t.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public static boolean addLinks(Spannable s) {
        boolean hasLinks = false;

        ClickableSpan[] spans = s.getSpans(0, s.length(), ClickableSpan.class);
        for (int i = spans.length; i > 0; i--) {
            s.removeSpan(spans[i - 1]);
        }

        int offset = 0;
        int length = s.length();
        for (int i = offset; i < length; i++) {
            boolean isWhiteSpace = Character.isWhitespace(s.charAt(i));

            if (!isWhiteSpace) {
                // i stops at the first whitespace after the word, or at the end of the text, so
                // [start, i) is the word. The outer loop's i++ then skips that whitespace
                // character.
                int start = i;
                i++;
                for (; i < length; i++) {
                    if (Character.isWhitespace(s.charAt(i))) {
                        break;
                    }
                }
                CharSequence word = s.subSequence(start, i);

                if (isWebLink(word)) {
                    String url = fixupWebLink(word);
                    if (url != null) {
                        s.setSpan(new LinkSpan(url), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        hasLinks = true;
                    }
                } else if (isPhoneNumber(word)) {
                    String url = fixupPhoneNumber(word);
                    if (url != null) {
                        s.setSpan(new URLSpan(url), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        hasLinks = true;
                    }
                }
            }
        }

        // Because || short-circuits, Linkify runs only when the word scan found no link, and its
        // result alone then decides the return value.
        hasLinks = hasLinks || Linkify.addLinks(s, (Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS));
        return hasLinks;
    }

    private static boolean isSchemeStart(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    private static boolean isSchemePart(char ch) {
        if (isSchemeStart(ch)) {
            return true;
        }
        else if (ch >= '0' && ch <= '9') {
            return true;
        } else if (ch == '.' || ch == '+' || ch == '-') {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isWebLink(CharSequence s) {
        int len = s.length();
        if (len < 4) {
            return false;
        }
        char firstChar = s.charAt(0);
        if (!isSchemeStart(firstChar)) {
            return false;
        }
        int start = 1;
        for (; start < len; start++) {
            char ch = s.charAt(start);
            if (ch == ':') {
                start++;
                break;
            } else if (!isSchemePart(ch)) {
                return false;
            }
        }
        if (start < (len - 2) && s.charAt(start++) == '/' && s.charAt(start++) == '/') {
            return true;
        } else {
            return false;
        }
    }

    private static String fixupWebLink(CharSequence link) {
        int size = link.length();
        boolean schemeHasUppercase = false;
        int i;
        for (i = 0; i < size; i++) {
            char ch = link.charAt(i);
            if (Character.isUpperCase(ch)) {
                schemeHasUppercase = true;
            }
            if (ch == ':') {
                break;
            }
        }
        if (i >= size) {
            return null;
        }
        if (schemeHasUppercase) {
            String anchor = link.subSequence(0, i).toString().toLowerCase();
            return anchor + link.subSequence(i, size);
        } else {
            return link.toString();
        }
    }

    /**
     * Accepts words made only of digits, '.' and '-', with either zero separators or at least two.
     * "5551234" and "555-123-4567" pass; "555-1234" and "1.5" fail.
     */
    private static boolean isPhoneNumber(CharSequence s) {
        int len = s.length();
        int periods = 0;
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') {
                continue;
            }
            if (ch == '.' || ch == '-') {
                periods++;
                continue;
            }
            return false;
        }
        return (periods == 0 || periods >= 2);
    }

    private static String fixupPhoneNumber(CharSequence link) {
        // Keeps only the digits, so "555.123.4567" becomes "tel:5551234567".
        StringBuilder ph = new StringBuilder("tel:");
        int size = link.length();
        for (int i = 0; i < size; i++) {
            char ch = link.charAt(i);
            if (ch >= '0' && ch <= '9') {
                ph.append(ch);
            }
        }
        return ph.toString();
    }

    /**
     * Click target for web links. A click does nothing when the widget's context chain holds no
     * Activity.
     */
    private static class LinkSpan extends ClickableSpan {
        private final String url;

        public LinkSpan(String link) {
            url = link;
        }

        /**
         * Follows getBaseContext through nested ContextWrappers until it finds an Activity. A
         * context that is not a wrapper ends the walk with null.
         */
        private static Activity getActivity(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }

        @Override
        public void onClick(View widget) {
            Activity activity = getActivity(widget.getContext());
            if (activity != null) {
                URLDispatcher.shared.openURL(url, activity);
            }
        }
    }

    private static class Spec {

        String url;
        int start;
        int end;

        public Spec(String u, int s, int e) {
            url = u;
            start = s;
            end = e;
        }
    }
}
