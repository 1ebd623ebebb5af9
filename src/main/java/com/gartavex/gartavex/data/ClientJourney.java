/*
 * Parses a client's relocation details from JSON: the client as a User, origin and destination
 * cities, move type, three calendar dates, household counts, housing status and notes. The object
 * is filled once in the constructor and only read afterwards.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class ClientJourney {

    /**
     * Built from the "client" object and null when that object is absent.
     */
    private User client;

    private String originCity;

    private String destinationCity;

    private String moveType;

    /**
     * Dates here are calendar days without a time, parsed with parseISODate rather than the
     * date-time parser used for bookings.
     */
    private GregorianDate destinationDate;

    private GregorianDate startDate;

    private GregorianDate permanentHousingDate;

    private int adults;

    private int children;

    private int dogs;

    private int cats;

    private String housingStatus;

    private String notes;


    public ClientJourney(JSONObject json) {
        final JSONObject clientJSON = json.optJSONObject("client");
        if (clientJSON != null) {
            client = new User(clientJSON);
        }

        originCity = JSONUtils.getStringWithNull(json, "client_from_location");
        destinationCity = JSONUtils.getStringWithNull(json, "client_destination");
        moveType = JSONUtils.getStringWithNull(json, "move_type");
        // Each date string goes through getStringWithNull first, so the parser receives the
        // helper's result for a missing key rather than optString's empty string.
        destinationDate = DateTimeUtils.parseISODate(JSONUtils.getStringWithNull(json, "destination_date"));
        startDate = DateTimeUtils.parseISODate(JSONUtils.getStringWithNull(json, "start_date"));
        permanentHousingDate = DateTimeUtils.parseISODate(JSONUtils.getStringWithNull(json, "permanent_housing_date"));
        // Adults default to 1 when "total_adults" is missing, since a journey has at least the
        // client; children, dogs and cats default to 0. For example, an object with only
        // "total_dogs": 2 gives 1 adult, 0 children, 2 dogs and 0 cats.
        adults = json.optInt("total_adults", 1);
        children = json.optInt("total_children");
        dogs = json.optInt("total_dogs");
        cats = json.optInt("total_cats");
        // Housing status and notes are free strings stored as given, or null when absent.
        housingStatus = JSONUtils.getStringWithNull(json, "housing_status");
        notes = JSONUtils.getStringWithNull(json, "notes");
    }


    public User getClient() {
        return client;
    }

    public String getOriginCity() {
        return originCity;
    }

    public String getDestinationCity() {
        return destinationCity;
    }

    public String getMoveType() {
        return moveType;
    }

    public GregorianDate getStartDate() {
        return startDate;
    }

    public GregorianDate getDestinationDate() {
        return destinationDate;
    }

    public GregorianDate getPermanentHousingDate() {
        return permanentHousingDate;
    }

    public int getAdults() {
        return adults;
    }

    public int getChildren() {
        return children;
    }

    public int getDogs() {
        return dogs;
    }

    public int getCats() {
        return cats;
    }

    public String getHousingStatus() {
        return housingStatus;
    }

    public String getNotes() {
        return notes;
    }

}
