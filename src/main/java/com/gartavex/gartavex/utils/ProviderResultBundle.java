/*
 * Pairs a Bundle with either provider data or guide data, depending on which constructor is used.
 * getType reports GUIDE only when the guide data is non-null; every other case reports PROVIDER,
 * including a null provider argument.
 */
package com.gartavex.gartavex.utils;

import android.os.Bundle;

import com.gartavex.gartavex.data.providers.GuideData;
import com.gartavex.gartavex.data.providers.ProviderData;

public class ProviderResultBundle {
    private Bundle bundle;
    private ProviderData providerData;
    private GuideData guideData;

    public enum Type {
        GUIDE, PROVIDER;
    }

    public ProviderResultBundle(Bundle bundle, ProviderData providerData) {
        this.bundle = bundle;
        this.providerData = providerData;
        this.guideData = null;
    }

    public ProviderResultBundle(Bundle bundle, GuideData guideData) {
        this.bundle = bundle;
        this.guideData = guideData;
        this.providerData = null;
    }

    public Type getType() {
        return guideData != null ? Type.GUIDE : Type.PROVIDER;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public ProviderData getProviderData() {
        return providerData;
    }

    public GuideData getGuideData() {
        return guideData;
    }
}
