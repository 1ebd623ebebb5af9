package com.gartavex.gartavex.utils.watchers;

import android.text.Editable;

/**
 * Keeps a decimal field within [minValue, maxValue] and reports validity changes to the callback.
 */
public class FloatLimitTextWatcher extends FormWatcher
{
        private boolean isRequired;
        private double minValue;
        private double maxValue;
        private boolean isValid;

        public FloatLimitTextWatcher(boolean isRequired, double minValue, double maxValue)
        {
                this.isRequired = isRequired;
                this.minValue = minValue;
                this.maxValue = maxValue;
                // A required field starts out invalid because it starts empty.
                isValid = !isRequired;
        }

        /**
         * The callback fires only on an actual change, before the field is updated.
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
                // An empty field counts as 0, so a minValue above 0 also makes empty invalid.
                int length = editable.length();
                double value;

                try
                {
                        if (length == 0)
                        {
                                value = 0;
                        }
                        else
                        {
                                value = Double.parseDouble(editable.toString());
                        }

                        // Values over the maximum are reverted to the text from before the edit
                        // and the restored text is validated against the limits again.
                        if (value > maxValue)
                        {
                                // note: do not trigger a text watcher -- 
                                // we are already here because we got triggered
                                editable.replace(0, length, beforeValue);
                                double restored = (editable.length() == 0) ? 0 : Double.parseDouble(editable.toString());
                                setIsValid(restored >= minValue && restored <= maxValue && !(editable.length() == 0 && isRequired));
                        }
                        // this will prevent empty zero from validating too
                        else if (value < minValue)
                        {
                                setIsValid(false);
                        }
                        else if ((length <= 0) && isRequired)
                        {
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
