package com.gartavex.standin;

// Stand-in for what the app's servers compute for a GET with a query (part of StandInServer):
// the answer is the stored collection ({"data": [...]}, a bare array, or the data host's GeoJSON
// FeatureCollection) narrowed by the query the app's callers send:
//   filter[name]=v[,w]     items whose field "name" (or the id of the object under that name, or
//                          of the object under "name" less "_id") is one of the values; an array
//                          field matches when one of its elements does; filter[exclude] leaves
//                          out the items with those ids; filter[related_community_users]=W keeps
//                          the community users whose "work_order_ids" hold work order W
//   subsection_component_id=v   as filter[subsection_component_id]
//   query= / q=            items whose text (every string in them, links aside) holds each word,
//                          case-insensitive; none gives an empty list
//   start_date / end_date  items (a date-time string, or an object's start_date..end_date) that
//                          meet the range [start_date, end_date)
//   per_page / page        one page of the list (per_page=all: every item), with "meta" telling
//                          current_page, last_page, per_page and total
// On a FeatureCollection (a map layer's places): filter[boundingBox][southWest|northEast] and
// filter[polygon][n] ("lng,lat") keep the features inside the area; filter[fields][id]=value
// keeps the places whose properties.fields[id] meets it: one of the comma-separated values, the
// text within it, "a,b[,kind]" a range of numbers or dates, "n+" at least n.
// Other parameters (include, sort, units, as_host ...) change nothing here.

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Query {

    private Query() {
    }

    /** The document narrowed by the query; a document that holds no list comes back as it is. */
    static Object answer(Object doc, String rawQuery) throws JSONException {
        if (doc == null || rawQuery == null) {
            return doc;
        }
        return answer(doc, StandInServer.formFields(rawQuery));
    }

    /** The document narrowed by the query's decoded parameters. */
    static Object answer(Object doc, Map<String, String> params) throws JSONException {
        if (doc instanceof JSONArray) {
            return page(select((JSONArray) doc, params, false), params, null);
        }
        JSONObject object = (JSONObject) doc;
        if (object.optJSONArray("data") != null) {
            return page(select(object.getJSONArray("data"), params, false), params, object);
        }
        if (object.optJSONArray("features") != null) {
            JSONArray features = select(object.getJSONArray("features"), params, true);
            JSONObject properties = object.optJSONObject("properties");
            if (properties != null && properties.has("count")) {
                properties.put("count", features.length());
            }
            return object.put("features", features);
        }
        return doc;
    }

    private static JSONArray select(JSONArray items, Map<String, String> params, boolean features) throws JSONException {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            Object item = items.get(i);
            if (features ? place((JSONObject) item, params) : matches(item, params)) {
                kept.put(item);
            }
        }
        return kept;
    }

    private static boolean matches(Object item, Map<String, String> params) {
        String words = params.containsKey("query") ? params.get("query") : params.get("q");
        if (words != null && !contains(text(item, new StringBuilder()).toString(), words)) {
            return false;
        }
        if ((params.containsKey("start_date") || params.containsKey("end_date")) && !inRange(item, params)) {
            return false;
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            String name = param.getKey();
            if (name.equals("subsection_component_id")) {
                name = "filter[subsection_component_id]";
            }
            if (!name.startsWith("filter[") || !name.endsWith("]") || name.indexOf('[', 7) >= 0) {
                continue;
            }
            name = name.substring(7, name.length() - 1);
            JSONObject object = item instanceof JSONObject ? (JSONObject) item : new JSONObject();
            List<String> values = list(param.getValue());
            if (name.equals("exclude")) {
                if (values.contains(String.valueOf(object.opt("id")))) {
                    return false;
                }
            } else if (!oneOf(field(object, name.equals("related_community_users") ? "work_order_ids" : name), values)) {
                return false;
            }
        }
        return true;
    }

    /** The item's field, the id of the object there, or the id of the object under name less "_id". */
    private static Object field(JSONObject item, String name) {
        Object value = item.opt(name);
        if (value == null && name.endsWith("_id")) {
            value = item.optJSONObject(name.substring(0, name.length() - 3));
        }
        return value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
    }

    private static boolean oneOf(Object value, List<String> values) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                Object element = array.opt(i);
                if (oneOf(element instanceof JSONObject ? ((JSONObject) element).opt("id") : element, values)) {
                    return true;
                }
            }
            return false;
        }
        if (value == null || value == JSONObject.NULL) {
            return false;
        }
        String text = String.valueOf(value);
        for (String wanted : values) {
            if (text.equalsIgnoreCase(wanted) || (value instanceof Boolean && wanted.equals((Boolean) value ? "1" : "0"))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> list(String value) {
        List<String> values = new ArrayList<>();
        for (String part : value.split(",")) {
            values.add(part.trim());
        }
        return values;
    }

    /** Every string the item holds, links aside, one per line. */
    private static StringBuilder text(Object value, StringBuilder out) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                text(object.opt(it.next()), out);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                text(array.opt(i), out);
            }
        } else if (value instanceof String && !((String) value).startsWith("http")) {
            out.append(value).append('\n');
        }
        return out;
    }

    private static boolean contains(String text, String words) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : words.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!lower.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** The item's time span meets [start_date, end_date); an item without a time is outside. */
    private static boolean inRange(Object item, Map<String, String> params) {
        Instant start = time(item instanceof JSONObject ? ((JSONObject) item).opt("start_date") : item);
        if (start == null) {
            return false;
        }
        Instant end = item instanceof JSONObject ? time(((JSONObject) item).opt("end_date")) : null;
        Instant from = time(params.get("start_date"));
        Instant until = time(params.get("end_date"));
        return (from == null || !(end != null ? end : start).isBefore(from))
                && (until == null || start.isBefore(until));
    }

    /** An ISO 8601 date-time (with zone or offset, else UTC) or date; null for anything else. */
    static Instant time(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        String text = ((String) value).trim().replace(' ', '+');
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (RuntimeException e) {
            // not with an offset
        }
        try {
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            // not a local date-time
        }
        try {
            return LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** One page of the list when per_page is a number, with its meta. */
    private static Object page(JSONArray items, Map<String, String> params, JSONObject envelope) throws JSONException {
        JSONObject result = envelope != null ? envelope : new JSONObject();
        int perPage = number(params.get("per_page"));
        if (perPage > 0) {
            int total = items.length();
            int lastPage = Math.max(1, (total + perPage - 1) / perPage);
            int page = Math.max(1, number(params.get("page")));
            JSONArray slice = new JSONArray();
            for (int i = (page - 1) * perPage; i < Math.min(total, page * perPage); i++) {
                slice.put(items.get(i));
            }
            items = slice;
            result.put("meta", DocumentStore.fields("current_page", page, "last_page", lastPage,
                    "per_page", perPage, "total", total));
        }
        return envelope == null && perPage <= 0 ? items : result.put("data", items);
    }

    private static int number(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A map layer's place: inside the bounding box and polygon, and meeting the field filters. */
    private static boolean place(JSONObject feature, Map<String, String> params) {
        double[] point = point(feature.optJSONObject("geometry"));
        String southWest = params.get("filter[boundingBox][southWest]");
        String northEast = params.get("filter[boundingBox][northEast]");
        if (southWest != null && northEast != null) {
            double[] sw = lngLat(southWest);
            double[] ne = lngLat(northEast);
            if (point == null || sw == null || ne == null || point[0] < sw[0] || point[0] > ne[0]
                    || point[1] < sw[1] || point[1] > ne[1]) {
                return false;
            }
        }
        List<double[]> ring = new ArrayList<>();
        for (int i = 0; params.containsKey("filter[polygon][" + i + "]"); i++) {
            double[] corner = lngLat(params.get("filter[polygon][" + i + "]"));
            if (corner != null) {
                ring.add(corner);
            }
        }
        if (ring.size() > 2 && (point == null || !inside(point, ring))) {
            return false;
        }
        JSONObject properties = feature.optJSONObject("properties");
        JSONObject fields = properties == null ? null : properties.optJSONObject("fields");
        for (Map.Entry<String, String> param : params.entrySet()) {
            String name = param.getKey();
            if (name.startsWith("filter[fields][") && name.endsWith("]")) {
                Object value = fields == null ? null : fields.opt(name.substring(15, name.length() - 1));
                if (!meets(value, param.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A place's value for a data field meets the filter's value (see the top). */
    private static boolean meets(Object value, String filter) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                if (meets(array.opt(i), filter)) {
                    return true;
                }
            }
            return false;
        }
        if (value == null || value == JSONObject.NULL) {
            return false;
        }
        String text = String.valueOf(value);
        List<String> parts = list(filter);
        if (oneOf(value, parts) || text.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) {
            return true;
        }
        if (filter.endsWith("+") || filter.endsWith(" ")) {
            Double least = decimal(filter.substring(0, filter.length() - 1));
            Double have = decimal(text);
            return least != null && have != null && have >= least;
        }
        if (parts.size() >= 2) {
            Double low = decimal(parts.get(0));
            Double high = decimal(parts.get(1));
            Double have = decimal(text);
            if (have != null && (low != null || high != null)) {
                return (low == null || have >= low) && (high == null || have <= high);
            }
            Instant from = time(parts.get(0));
            Instant until = time(parts.get(1));
            Instant at = time(text);
            if (at != null && (from != null || until != null)) {
                return (from == null || !at.isBefore(from)) && (until == null || !at.isAfter(until));
            }
        }
        return false;
    }

    private static Double decimal(String text) {
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double[] lngLat(String text) {
        String[] parts = text.split(",");
        Double lng = parts.length == 2 ? decimal(parts[0]) : null;
        Double lat = parts.length == 2 ? decimal(parts[1]) : null;
        return lng == null || lat == null ? null : new double[] {lng, lat};
    }

    /** A Point's position, or the first corner of any other geometry. */
    private static double[] point(JSONObject geometry) {
        Object coordinates = geometry == null ? null : geometry.opt("coordinates");
        while (coordinates instanceof JSONArray && ((JSONArray) coordinates).opt(0) instanceof JSONArray) {
            coordinates = ((JSONArray) coordinates).opt(0);
        }
        if (!(coordinates instanceof JSONArray) || ((JSONArray) coordinates).length() < 2) {
            return null;
        }
        JSONArray position = (JSONArray) coordinates;
        return new double[] {position.optDouble(0), position.optDouble(1)};
    }

    /** Ray casting: the point lies inside the ring. */
    private static boolean inside(double[] point, List<double[]> ring) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double[] a = ring.get(i);
            double[] b = ring.get(j);
            if ((a[1] > point[1]) != (b[1] > point[1])
                    && point[0] < (b[0] - a[0]) * (point[1] - a[1]) / (b[1] - a[1]) + a[0]) {
                in = !in;
            }
        }
        return in;
    }
}
