/*
 * Maps map-icon names to drawable resource ids and supplies one fixed marker colour. Names follow
 * the pattern "gartavex-<kind>-marker" and resolve to R.drawable.gartavex_<kind>, with hyphens
 * turned into underscores. They are tested in turn by a chain of case-insensitive comparisons, and
 * anything unmatched, including null, gets the blank marker.
 */
package com.gartavex.gartavex.utils;

import com.gartavex.gartavex.R;

public class MapIconUtil {

    /**
     * Worked case: "Gartavex-Dog-Park-Marker" equals "gartavex-dog-park-marker" when case is
     * ignored, so the result is R.drawable.gartavex_dog_park. Apart from case the match is exact,
     * so surrounding spaces or a missing "-marker" suffix fall through to the blank icon.
     */
    public static int resourceForString(String mapIconString) {

        // Null becomes an empty string so the comparisons below can call equalsIgnoreCase on it
        // without a NullPointerException. The empty string then matches no name.
        if(mapIconString == null) {
            mapIconString = "";
        }

        // The chain checks 34 names one after another, so a call can take up to 34 comparisons.
        // Adding an icon means adding a branch here and a drawable with the matching resource
        // name.
        if(mapIconString.equalsIgnoreCase("gartavex-bar-marker")) {
            return R.drawable.gartavex_bar;
        } else if(mapIconString.equalsIgnoreCase("gartavex-bike-marker")) {
            return R.drawable.gartavex_bike;
        } else if(mapIconString.equalsIgnoreCase("gartavex-clothing-store-marker")) {
            return R.drawable.gartavex_clothing_store;
        } else if(mapIconString.equalsIgnoreCase("gartavex-custom-marker")) {
            return R.drawable.gartavex_custom;
        } else if(mapIconString.equalsIgnoreCase("gartavex-compass-marker")) {
            return R.drawable.gartavex_compass;
        } else if(mapIconString.equalsIgnoreCase("gartavex-dry-cleaner-marker")) {
            return R.drawable.gartavex_dry_cleaner;
        } else if(mapIconString.equalsIgnoreCase("gartavex-dmv-marker")) {
            return R.drawable.gartavex_dmv;
        } else if(mapIconString.equalsIgnoreCase("gartavex-entertainment-marker")) {
            return R.drawable.gartavex_entertainment;
        } else if(mapIconString.equalsIgnoreCase("gartavex-grocery-store-marker")) {
            return R.drawable.gartavex_grocery_store;
        } else if(mapIconString.equalsIgnoreCase("gartavex-homes-marker")) {
            return R.drawable.gartavex_homes;
        } else if(mapIconString.equalsIgnoreCase("gartavex-hospital-marker")) {
            return R.drawable.gartavex_hospital;
        } else if(mapIconString.equalsIgnoreCase("gartavex-parks-marker")) {
            return R.drawable.gartavex_parks;
        } else if(mapIconString.equalsIgnoreCase("gartavex-resturant-marker")) {
            return R.drawable.gartavex_resturant;
        } else if(mapIconString.equalsIgnoreCase("gartavex-schools-marker")) {
            return R.drawable.gartavex_schools;
        } else if(mapIconString.equalsIgnoreCase("gartavex-shuttle-marker")) {
            return R.drawable.gartavex_shuttle;
        } else if(mapIconString.equalsIgnoreCase("gartavex-synergy-marker")) {
            return R.drawable.gartavex_synergy;
        } else if(mapIconString.equalsIgnoreCase("gartavex-transit-marker")) {
            return R.drawable.gartavex_transit;
        } else if(mapIconString.equalsIgnoreCase("gartavex-gym-marker")) {
            return R.drawable.gartavex_gym;
        } else if(mapIconString.equalsIgnoreCase("gartavex-office-marker")) {
            return R.drawable.gartavex_office;
        } else if(mapIconString.equalsIgnoreCase("gartavex-dance-marker")) {
            return R.drawable.gartavex_dance;
        } else if(mapIconString.equalsIgnoreCase("gartavex-yoga-marker")) {
            return R.drawable.gartavex_yoga;
        } else if(mapIconString.equalsIgnoreCase("gartavex-airplane-marker")) {
            return R.drawable.gartavex_airplane;
        } else if(mapIconString.equalsIgnoreCase("gartavex-beach-marker")) {
            return R.drawable.gartavex_beach;
        } else if(mapIconString.equalsIgnoreCase("gartavex-books-marker")) {
            return R.drawable.gartavex_books;
        } else if(mapIconString.equalsIgnoreCase("gartavex-coffee-marker")) {
            return R.drawable.gartavex_coffee;
        } else if(mapIconString.equalsIgnoreCase("gartavex-dog-park-marker")) {
            return R.drawable.gartavex_dog_park;
        } else if(mapIconString.equalsIgnoreCase("gartavex-farmers-market-marker")) {
            return R.drawable.gartavex_farmers_market;
        } else if(mapIconString.equalsIgnoreCase("gartavex-hiking-marker")) {
            return R.drawable.gartavex_hiking;
        } else if(mapIconString.equalsIgnoreCase("gartavex-museum-marker")) {
            return R.drawable.gartavex_museum;
        } else if(mapIconString.equalsIgnoreCase("gartavex-pharmacy-marker")) {
            return R.drawable.gartavex_pharmacy;
        } else if(mapIconString.equalsIgnoreCase("gartavex-surf-marker")) {
            return R.drawable.gartavex_surf;
        } else if(mapIconString.equalsIgnoreCase("gartavex-tennis-marker")) {
            return R.drawable.gartavex_tennis;
        } else if(mapIconString.equalsIgnoreCase("gartavex-veterinarian-marker")) {
            return R.drawable.gartavex_veterinarian;
        } else if(mapIconString.equalsIgnoreCase("gartavex-favorite-marker")) {
            // The one name outside the naming pattern: "favorite" maps to a resource ending in
            // _pin instead of plain gartavex_favorite.
            return R.drawable.gartavex_favorite_pin;
        } else {
            // Fallback for null, empty and unknown names, so every path returns a drawable id.
            return R.drawable.gartavex_blank;
        }
    }

    /**
     * Returns the same opaque ARGB value whatever name is passed, null included.
     */
    public static int colorForIconName(String mapIconString) {
        return 0xFF505152;
    }
}
