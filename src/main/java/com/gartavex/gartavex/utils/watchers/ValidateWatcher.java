/*
 * Callbacks for a debounced edit signal and for validity flips.
 */
package com.gartavex.gartavex.utils.watchers;

public interface ValidateWatcher
{
        void onChanged();
        void onValidChanged(boolean isValid);
}
