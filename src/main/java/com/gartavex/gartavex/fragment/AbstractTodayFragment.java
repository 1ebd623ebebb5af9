/*
 * Abstract fragment whose subclasses must provide a way to jump to today.
 */
package com.gartavex.gartavex.fragment;

public abstract class AbstractTodayFragment extends BaseFragment {
    public abstract void gotoToday();
}
