/*
 * Holds the id and title read from one JSON entry of a work order's form list; a missing or
 * non-numeric id reads as 0.
 */
package com.gartavex.gartavex.data.forms;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

/**
 * One entry of a work order's form list.
 */
public class Form {
    private int id;
    private String title;

    public Form(JSONObject json) {
        id = json.optInt("id");
        title = JSONUtils.getStringWithNull(json, "title");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
