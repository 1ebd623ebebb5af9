package com.gartavex.gartavex.utils.watchers;

import android.text.Editable;

/**
 * Checks text length against [minLength, maxLength], with an optional e-mail format check.
 */
public class StringLimitTextWatcher extends FormWatcher
{
        private boolean isRequired;
        private boolean isEMail;
        private int minLength;
        private int maxLength;
        private boolean isValid;

        public StringLimitTextWatcher(boolean isRequired, boolean isEMail, int minLength, int maxLength)
        {
                this.isEMail = isEMail;
                this.isRequired = isRequired;
                this.minLength = minLength;
                this.maxLength = maxLength;
                // not valid if a length check is required
                isValid = (minLength == 0) && !isRequired;
        }

        @Override
        public boolean isEmptyValid()
        {
                return !isRequired;
        }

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
        public void afterTextChanged(Editable editable)
        {
                int length = editable.length();

                // Empty counts as invalid only for a required field; an optional empty one falls
                // through to the minLength check.
                if (isRequired && (length == 0))
                {
                        setIsValid(false);
                }
                else if (length > maxLength && maxLength >= minLength && maxLength > 0)
                {
                        // note: do not trigger a text watcher -- 
                        // we are already here because we got triggered
                        editable.replace(0, length, beforeValue);
                        // The restored text is checked again, as the limits above and below do.
                        int restored = editable.length();
                        setIsValid(!(isRequired && restored == 0) && restored >= minLength
                                && (!isEMail || EMailUtil.isValidEMail(editable)));
                }
                else if (length < minLength)
                {
                        setIsValid(false);
                }
                else
                {
                        // The e-mail format is checked only once the length limits pass.
                        if (isEMail)
                        {
                                setIsValid(EMailUtil.isValidEMail(editable));
                        }
                        else
                        {
                                setIsValid(true);
                        }
                }
        }
}
