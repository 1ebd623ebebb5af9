/*
 * Loads a country table from a bundled CSV raw resource on the first getShared call and keeps it
 * as an array of Country records. Lookups by either code column are linear scans over that array.
 * Each row holds a name, an integer code, two code strings and optional alternate names. A parse
 * error stops loading but keeps the rows already read.
 */
package com.gartavex.gartavex.utils;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class UN {
    public static class Country {
        public final String name;
        public final int mcode;
        public final String iso3166_3;
        public final String iso3166_2;
        public final String[] alt;

        /**
         * Expects at least four columns, with an integer in the second. Extra columns become alt,
         * and a row of exactly four leaves alt null. A short row or a non-integer code throws, and
         * the loading loop's catch then ends the load.
         */
        Country(String[] elements) {
            name = elements[0];
            mcode = Integer.parseInt(elements[1]);
            iso3166_3 = elements[2];
            iso3166_2 = elements[3];
            if (elements.length > 4) {
                int altcount = elements.length - 4;
                alt = new String[altcount];
                System.arraycopy(elements, 4, alt, 0, altcount);
            } else {
                alt = null;
            }
        }

        /**
         * Builds a name-only entry with code 0, empty code strings and an empty alt array, where
         * the parsing constructor would leave alt null.
         */
        public Country(String nameToSet) {
            name = nameToSet;
            mcode = 0;
            iso3166_3 = "";
            iso3166_2 = "";
            alt = new String[0];
        }
    }

    public final Country[] list;

    private static UN shared = null;

    /**
     * Creates the instance lazily, and creation reads the raw resource, so the application context
     * must already be available on the first call.
     */
    public static UN getShared() {
        if (shared == null) {
            shared = new UN();
        }
        return shared;
    }

    private UN() {
        // load the table
        InputStream inputStream = MainApplication.getContext().getResources().openRawResource(R.raw.un_country_codes);
        InputStreamReader inputreader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        CSVReader csvReader = new CSVReader(inputreader);

        // parse it
        ArrayList<Country> countries = new ArrayList<>();
        try {
            // skip first line, headers
            String[] nextLine = csvReader.read();
            while ((nextLine = csvReader.read()) != null) {
                if (nextLine.length > 0) {
                    Country country = new Country(nextLine);
                    countries.add(country);
                }
            }
        } catch (Throwable e) {
            // if there is a parse error, use what data we have
        }
        // Keeps the rows parsed before any error, in file order.
        list = countries.toArray(new Country[countries.size()]);
    }

    /**
     * Returns the first exact, case-sensitive match or null; a null argument matches nothing
     * because equals(null) is false.
     */
    public Country findByISO3166_2(String iso3166_2) {
        for (Country country: list) {
            if (country.iso3166_2.equals(iso3166_2)) {
                return country;
            }
        }
        return null;
    }

    public Country findByISO3166_3(String iso3166_3) {
        for (Country country: list) {
            if (country.iso3166_3.equals(iso3166_3)) {
                return country;
            }
        }
        return null;
    }
}
