/*
 * Base for field validators. It snapshots the text before each edit so subclasses can restore it,
 * and it holds the ValidateWatcher that subclasses notify when validity flips. Edits are coalesced
 * on the main looper into single onChanged calls.
 */
package com.gartavex.gartavex.utils.watchers;

import android.os.Handler;
import android.os.Looper;
import android.text.TextWatcher;

public abstract class FormWatcher implements TextWatcher
{
        protected CharSequence beforeValue;
        protected ValidateWatcher callback;
        private boolean inNotification = false;
        private Handler handler = new Handler(Looper.getMainLooper());

        public abstract boolean isEmptyValid();

        public ValidateWatcher getCallback()
        {
                return callback;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
        {
                // make a copy
                beforeValue = charSequence.toString();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
        {
                // The first edit after a quiet period posts one delayed task, and edits within the
                // next 500 ms only ride along. Typing 'abc' quickly therefore yields a single
                // onChanged, 500 ms after the 'a'.
                if (!inNotification)
                {
                        inNotification = true;
                        handler.postDelayed(new Runnable()
                        {
                                @Override
                                public void run()
                                {
                                        if (callback != null)
                                        {
                                                callback.onChanged();
                                        }

                                        inNotification = false;
                                }
                        }, 500);
                }
        }

        public void setCallback(ValidateWatcher callback)
        {
                this.callback = callback;
        }
}
