/*
 * Holds the optional display settings of a home-page component, read from its "properties" object:
 * a benefit type, a filter string, and separate text and background colors for dark and light
 * mode.
 */
package com.gartavex.gartavex.data.homepage;

import androidx.annotation.NonNull;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class HomePageProperty {

    //region internal members

    public final String benefitType;

    public final String filter;

    public final String darkModeTextColor;

    public final String darkModeBackgroundColor;

    public final String lightModeTextColor;

    public final String lightModeBackgroundColor;

    //endregion

    //regions constructors

    public HomePageProperty(@NonNull JSONObject property) {

        this.benefitType = JSONUtils.getStringWithNull(property, "benefit_type");
        this.filter = JSONUtils.getStringWithNull(property, "filter");
        // Colors are kept as the raw JSON strings; unlike SupportLink, no conversion into color
        // ints happens here.
        this.darkModeTextColor = JSONUtils.getStringWithNull(property, "dark_mode_text_color");
        this.darkModeBackgroundColor = JSONUtils.getStringWithNull(property, "dark_mode_background_color");
        this.lightModeTextColor = JSONUtils.getStringWithNull(property, "light_mode_text_color");
        this.lightModeBackgroundColor = JSONUtils.getStringWithNull(property, "light_mode_background_color");

    }

    //endregion
}
