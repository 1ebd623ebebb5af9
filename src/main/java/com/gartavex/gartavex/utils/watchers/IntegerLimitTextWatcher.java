/*
 * Validates a whole-number field against [minValue, maxValue] after each edit and reports validity
 * flips to the callback inherited from FormWatcher. Text above the maximum, or text not parseable
 * as an int, is replaced with the text captured before the edit.
 */
package com.gartavex.gartavex.utils.watchers;

import android.text.Editable;

public class IntegerLimitTextWatcher extends FormWatcher
{
        private boolean isRequired;
        private int minValue;
        private int maxValue;
        private boolean isValid;

        public IntegerLimitTextWatcher(boolean isRequired, int minValue, int maxValue)
        {
                this.isRequired = isRequired;
                this.minValue = minValue;
                this.maxValue = maxValue;
                // An optional field starts valid, since empty is allowed; a required one starts
                // invalid.
                isValid = !isRequired;
        }

        /**
         * Notifies only on an actual flip, so repeated valid edits stay silent.
         */
        private void setIsValid(boolean isValid)
        {
                if (this.isValid != isValid)
                {
                        if (callback != null)
                        {
                                callback.onValidChanged(isValid);
                        }

                        this.isValid = isValid;
                }
        }

        @Override
        public boolean isEmptyValid()
        {
                return !isRequired;
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
                int length = editable.length();
                int value;

                try
                {
                        // Empty text counts as 0, so the minimum check below can reject it, for
                        // example when minValue is 1.
                        if (length == 0)
                        {
                                value = 0;
                        }
                        else
                        {
                                value = Integer.parseInt(editable.toString());
                        }

                        // Over the maximum reverts to the text before the edit and re-checks it.
                        if (value > maxValue)
                        {
                                // note: do not trigger a text watcher -- 
                                // we are already here because we got triggered
                                editable.replace(0, length, beforeValue);
                                // Example with min 1, max 10, required: typing '105' after '10'
                                // gives 105 > 10. The text reverts to '10', and the restored 10 is
                                // at least 1, so the field is valid.
                                int restored = editable.length() == 0 ? 0 : Integer.parseInt(editable.toString());
                                setIsValid(restored >= minValue && (editable.length() > 0 || !isRequired));
                        }
                        // this will prevent empty zero from validating too
                        else if (value < minValue)
                        {
                                setIsValid(false);
                        }
                        else if ((length <= 0) && isRequired)
                        {
                                // This branch is reachable only when minValue is at most 0,
                                // because empty text counts as 0 and would already have failed the
                                // minimum check above.
                                setIsValid(false);
                        }
                        else
                        {
                                setIsValid(true);
                        }
                }
                catch (NumberFormatException e)
                {
                        // note: do not trigger a text watcher -- 
                        // we are already here because we got triggered
                        editable.replace(0, length, beforeValue);
                }
        }
}
