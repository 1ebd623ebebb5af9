/*
 * Wraps a map reference read from JSON (its id and public link) and builds the published-map API
 * address from that id and the shared API host.
 */
package com.gartavex.gartavex.data.map;

import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class Map {
    private String id;
    private String publicLink;

    public Map(JSONObject json) {
        if (json == null) {
            return;
        }
        this.id = JSONUtils.getStringWithNull(json, "id");
        this.publicLink = JSONUtils.getStringWithNull(json, "public_link");
    }

    /**
     * With a null id, as after a null JSON, this returns null; otherwise an id of "42" gives the
     * API host followed by "/api/v1/maps/42/published".
     */
    public final String getUrl() {
        if (this.id == null) {
            return null;
        }
        return Secrets.shared().getApiHost() + "/api/v1/maps/" + this.id + "/published";
    }

    public String getId() { return id; }

    public String getPublicLink() { return publicLink; }

}
