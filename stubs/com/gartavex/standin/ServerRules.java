package com.gartavex.standin;

// Stand-in for what the app's REST API does beside keeping a document: the rules of the server's
// side of the app's changes, computed from what the app sent and what the store holds (no canned
// answers; times from the clock). StandInServer asks it first; null means the plain store answers.
//   cart/items, express-checkout  a cart item joins the work order's open order in "orders" (one is
//                                 made when none is open; express checkout makes a submitted one),
//                                 with its SKU from skus/{id}
//   orders/{id} (PUT)             checkout: the order is submitted
//   cart/orders/{o}/items/{i}     DELETE takes the item out of its order
//   users/{id}/avatar             POST sets the user's avatar to the uploaded file, DELETE to the
//                                 default one (/files/avatars/default.png)
//   users/{id}, .../phone_numbers a changed user or phone number (kept in the user's phone_numbers)
//                                 shows wherever a document embeds that user (client, host, user)
//   work-orders/{id}/permanent-home-address  the address is the work order's "permanent-house"
//   work-orders/{id}/delegates    a new or re-invited delegate gets status invite_sent, invited_at
//   work-orders/{id}/bookings     the booking's service is the available service of service_id, its
//                                 duration from start_date..end_date; a new one gets empty
//                                 activities and the work order it was made for
//   work-orders/{id}/map/layers/{l}  a saved layer's url carries its filters as the data host reads
//                                 them: filter[fields][id]=value, filter[polygon][n]=lng,lat
//   work-orders/{id}/inbox-activity  DELETE archives an item (deleted_at), PATCH .../restore brings it
//                                 back; GET with filter[type]=Archived lists the archived, else the others
//   work-orders/{id}/unread-counts  counts.inbox: the inbox items neither read (read_at) nor archived
//   maps/{m}/layers/{l}, users/{id}/favorites (GET)  the places carry is_liked from the layer's
//                                 favorite-annotation records
//   users/{id}/timesheets/current the open timesheet (no end), or {"data": null}
//   users/{id}/favorites (DELETE) removes the favorite of the body's resource_name and resource_id
//   .../favorite-annotation (PUT) one record per place id
//   work-orders/{id}/can-book-service/{s}  from the work order's hours and the service's time_needed
//   users/{id}/work-orders/{w}/select      kept as the user's selected_work_order_id
//   POST to a stored {"data": null}        the body is stored under "data"
//   place/autocomplete, place/details (GET)  from the seed's "places" ({place_id, description, kind
//                                 city|address, geometry, name}): the places of the type whose
//                                 description holds each word of input; the place as a Feature
//   link-preview?url= (GET)       the page at the URL when this server serves it (an HTML file):
//                                 og: type, title, description, image, else <title> and
//                                 <meta name=description>; any other URL 404

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRules {
    static final String DEFAULT_AVATAR = "/files/avatars/default.png";
    private final DocumentStore store;

    public ServerRules(DocumentStore store) {
        this.store = store;
    }

    /**
     * The answer of a rule for the request (path as the app wrote it, body parsed for POST, PUT and
     * PATCH, the query's fields for a GET, raw for a DELETE's body, host as the app addressed the
     * server, null when unknown), or null.
     */
    public DocumentStore.Result apply(String method, String path, JSONObject request, byte[] raw, String host) throws JSONException {
        String[] p = DocumentStore.normalize(path).split("/");
        boolean write = method.equals("PUT") || method.equals("PATCH");
        synchronized (store) {
            if (method.equals("POST") && is(p, "cart", "items")) {
                return addItem(request, false);
            }
            if (method.equals("POST") && is(p, "express-checkout")) {
                return addItem(request, true);
            }
            if (write && is(p, "orders", "*")) {
                JSONObject order = DocumentStore.item(store.list("orders"), p[1]);
                if (order == null) {
                    return DocumentStore.notFound();
                }
                order.put("status", "submitted");
                return ok(order);
            }
            if (method.equals("DELETE") && is(p, "cart", "orders", "*", "items", "*")) {
                JSONObject order = DocumentStore.item(store.list("orders"), p[2]);
                return order != null && DocumentStore.remove(order.optJSONArray("items"), p[4]) ? new DocumentStore.Result(204, null) : DocumentStore.notFound();
            }
            if (is(p, "users", "*", "avatar") && (method.equals("POST") || method.equals("DELETE"))) {
                // Without an upload the user has the default avatar, as the API always gives one.
                Object url = method.equals("POST") ? request.opt("file") : "https://" + host + DEFAULT_AVATAR;
                return userChanged(p[1], DocumentStore.fields("avatar", url == null ? JSONObject.NULL : url));
            }
            if (method.equals("PATCH") && is(p, "users", "*")) {
                JSONObject user = store.data("users/" + p[1]);
                return user == null ? DocumentStore.notFound() : userChanged(p[1], request);
            }
            if (is(p, "users", "*", "phone_numbers") || is(p, "users", "*", "phone_numbers", "*")) {
                return phoneNumber(method, p, request);
            }
            if (is(p, "work-orders", "*", "permanent-home-address")) {
                return homeAddress(method, p[1], request);
            }
            if (method.equals("POST") && is(p, "work-orders", "*", "delegates")) {
                invited(request);
                return null;
            }
            if (method.equals("POST") && is(p, "work-orders", "*", "delegates", "*", "invite")) {
                JSONObject delegate = DocumentStore.item(store.list("work-orders/" + p[1] + "/delegates"), p[3]);
                return delegate == null ? DocumentStore.notFound() : ok(invited(delegate));
            }
            if (method.equals("POST") && is(p, "work-orders", "*", "bookings") || write && is(p, "work-orders", "*", "bookings", "*")) {
                booking(p[1], request, method.equals("POST"));
                return null;
            }
            if ((method.equals("POST") || write) && is(p, "work-orders", "*", "map", "layers", "*")) {
                if (request.has("url") && request.optJSONObject("filters") != null) {
                    request.put("url", layerURL(request.getString("url"), request.getJSONObject("filters")));
                }
                return null;
            }
            if (method.equals("GET") && is(p, "work-orders", "*", "inbox-activity")) {
                return inbox(store.list(path), request);
            }
            if (method.equals("DELETE") && is(p, "work-orders", "*", "inbox-activity", "*")
                    || method.equals("PATCH") && is(p, "work-orders", "*", "inbox-activity", "*", "restore")) {
                JSONObject item = DocumentStore.item(store.list("work-orders/" + p[1] + "/inbox-activity"), p[3]);
                if (item == null) {
                    return DocumentStore.notFound();
                }
                if (method.equals("DELETE")) {
                    item.put("deleted_at", DocumentStore.now());
                    return new DocumentStore.Result(204, null);
                }
                item.remove("deleted_at");
                return ok(item);
            }
            if (method.equals("GET") && is(p, "work-orders", "*", "unread-counts")) {
                JSONArray items = store.list("work-orders/" + p[1] + "/inbox-activity");
                int unread = 0;
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null && !item.has("deleted_at") && (item.isNull("read_at") || item.optString("read_at").isEmpty())) {
                        unread++;
                    }
                }
                return ok(DocumentStore.fields("counts", DocumentStore.fields("inbox", unread)));
            }
            if (method.equals("GET") && is(p, "users", "*", "timesheets", "current")) {
                JSONArray sheets = store.list("users/" + p[1] + "/timesheets");
                for (int i = 0; sheets != null && i < sheets.length(); i++) {
                    JSONObject sheet = sheets.optJSONObject(i);
                    if (sheet != null && (sheet.isNull("end_date") || sheet.optString("end_date").isEmpty())) {
                        return ok(sheet);
                    }
                }
                return ok(JSONObject.NULL);
            }
            if (method.equals("GET") && (is(p, "place", "autocomplete") || is(p, "place", "details"))) {
                return places(p[1].equals("details"), request);
            }
            if (method.equals("GET") && is(p, "link-preview")) {
                return linkPreview(java.net.URI.create(request.optString("url")), host);
            }
            if (method.equals("DELETE") && is(p, "users", "*", "favorites") && raw != null && raw.length > 0) {
                JSONObject body = DocumentStore.parseJSON(new String(raw, java.nio.charset.StandardCharsets.UTF_8));
                return removeFavorite(store.list("users/" + p[1] + "/favorites"), body) ? new DocumentStore.Result(204, null) : DocumentStore.notFound();
            }
            if (method.equals("PUT") && is(p, "work-orders", "*", "map", "*", "layers", "*", "favorite-annotation")) {
                return annotation(DocumentStore.normalize(path), request);
            }
            if (method.equals("POST") && is(p, "work-orders", "*", "can-book-service", "*")) {
                return canBook(p[1], p[3], host);
            }
            if (method.equals("PATCH") && is(p, "users", "*", "work-orders", "*", "select")) {
                JSONObject user = store.data("users/" + p[1]);
                if (user == null || DocumentStore.item(store.list("users/" + p[1] + "/work-orders"), p[3]) == null) {
                    return DocumentStore.notFound();
                }
                user.put("selected_work_order_id", Integer.parseInt(p[3]));
                return ok(user);
            }
            Object doc = method.equals("POST") ? store.document(path) : null;
            if (doc instanceof JSONObject && ((JSONObject) doc).length() == 1 && ((JSONObject) doc).has("data")
                    && ((JSONObject) doc).isNull("data")) {
                if (!request.has("id")) {
                    request.put("id", 1);
                }
                ((JSONObject) doc).put("data", request);
                return new DocumentStore.Result(201, doc);
            }
            return null;
        }
    }

    /** A cart item into the open order of its work order (made when none is open), or a new submitted order. */
    private DocumentStore.Result addItem(JSONObject request, boolean express) throws JSONException {
        JSONObject sku = store.data("skus/" + request.opt("sku_id"));
        if (sku == null) {
            return DocumentStore.notFound();
        }
        if (store.document("orders") == null) {
            store.documents.put("orders", DocumentStore.envelope(new JSONArray()));
        }
        JSONArray orders = store.list("orders");
        String workOrderID = String.valueOf(request.opt("work_order_id"));
        JSONObject order = null;
        long itemID = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (!express && order == null && "open".equals(o.optString("status")) && workOrderID.equals(o.optString("work_order_id"))) {
                order = o;
            }
            itemID = Math.max(itemID, DocumentStore.nextID(o.optJSONArray("items")) - 1);
        }
        if (order == null) {
            order = DocumentStore.fields("id", DocumentStore.nextID(orders), "status", express ? "submitted" : "open",
                    "work_order_id", workOrderID, "items", new JSONArray());
            orders.put(order);
        }
        request.put("id", itemID + 1);
        request.put("type", sku.opt("type"));
        request.put("sku", new JSONObject(sku.toString()));
        order.getJSONArray("items").put(request);
        return new DocumentStore.Result(201, DocumentStore.envelope(express ? order : request));
    }

    /** The fields go into users/{id} (or its alias) and into every object that embeds that user as client, host or user. */
    private DocumentStore.Result userChanged(String userID, JSONObject fields) throws JSONException {
        JSONObject user = store.data("users/" + userID);
        if (user == null) {
            return DocumentStore.notFound();
        }
        copy(fields, user);
        for (Object doc : store.documents.values()) {
            embed(doc, String.valueOf(user.opt("id")), fields);
        }
        return ok(user);
    }

    private static void embed(Object value, String userID, JSONObject fields) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject inner = object.optJSONObject(key);
                if (inner != null && (key.equals("client") || key.equals("host") || key.equals("user"))
                        && userID.equals(String.valueOf(inner.opt("id")))) {
                    copy(fields, inner);
                }
                embed(object.get(key), userID, fields);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                embed(array.get(i), userID, fields);
            }
        }
    }

    /** POST adds, PUT and PATCH change, DELETE removes a number of the user's phone_numbers. */
    private DocumentStore.Result phoneNumber(String method, String[] p, JSONObject request) throws JSONException {
        JSONObject user = store.data("users/" + p[1]);
        if (user == null) {
            return DocumentStore.notFound();
        }
        JSONArray numbers = new JSONArray(user.optJSONArray("phone_numbers") == null ? "[]" : user.getJSONArray("phone_numbers").toString());
        JSONObject number = p.length == 3 ? null : DocumentStore.item(numbers, p[3]);
        if (method.equals("GET")) {
            return p.length == 3 ? ok(numbers) : number == null ? DocumentStore.notFound() : ok(number);
        }
        if (p.length == 3 && method.equals("POST")) {
            request.put("id", DocumentStore.nextID(numbers));
            numbers.put(request);
            number = request;
        } else if (number != null && method.equals("DELETE")) {
            DocumentStore.remove(numbers, p[3]);
        } else if (number != null && (method.equals("PUT") || method.equals("PATCH"))) {
            copy(request, number);
            number.put("id", Long.parseLong(p[3]));
        } else {
            return DocumentStore.notFound();
        }
        userChanged(p[1], DocumentStore.fields("phone_numbers", numbers));
        return method.equals("DELETE") ? new DocumentStore.Result(204, null) : new DocumentStore.Result(method.equals("POST") ? 201 : 200, DocumentStore.envelope(number));
    }

    /** POST makes the body's permanent_house the work order's only "permanent-house" address; DELETE drops it. */
    private DocumentStore.Result homeAddress(String method, String workOrderID, JSONObject request) throws JSONException {
        JSONObject workOrder = store.data("work-orders/" + workOrderID);
        if (workOrder == null || !method.equals("POST") && !method.equals("DELETE")) {
            return workOrder == null ? DocumentStore.notFound() : null;
        }
        JSONArray addresses = workOrder.optJSONArray("addresses");
        if (addresses == null) {
            addresses = new JSONArray();
            workOrder.put("addresses", addresses);
        }
        boolean had = false;
        for (int i = addresses.length() - 1; i >= 0; i--) {
            if ("permanent-house".equalsIgnoreCase(addresses.optJSONObject(i).optString("type"))) {
                addresses.remove(i);
                had = true;
            }
        }
        if (method.equals("DELETE")) {
            return had ? new DocumentStore.Result(204, null) : DocumentStore.notFound();
        }
        JSONObject address = new JSONObject(request.getJSONObject("permanent_house").toString());
        address.put("id", DocumentStore.nextID(addresses));
        address.put("type", "permanent-house");
        addresses.put(address);
        return new DocumentStore.Result(201, DocumentStore.envelope(address));
    }

    private static JSONObject invited(JSONObject delegate) throws JSONException {
        delegate.put("status", "invite_sent");
        delegate.put("invited_at", DocumentStore.now());
        return delegate;
    }

    /**
     * A booking as the server keeps it: its service from service_id, its duration (seconds) from
     * its start and end; a new one also has no activities yet and the work order it was made for.
     */
    private void booking(String workOrderID, JSONObject request, boolean isNew) throws JSONException {
        JSONObject service = request.has("service_id") ? service(workOrderID, request.getString("service_id")) : null;
        if (service != null) {
            request.put("service", service);
        }
        java.time.Instant start = Query.time(request.opt("start_date"));
        java.time.Instant end = Query.time(request.opt("end_date"));
        if (start != null && end != null) {
            request.put("duration", end.getEpochSecond() - start.getEpochSecond());
        }
        JSONObject workOrder = store.data("work-orders/" + workOrderID);
        if (isNew && workOrder != null) {
            request.put("activities", new JSONArray());
            request.put("work_order", new JSONObject(workOrder.toString()));
        }
    }

    /**
     * The layer's url with its filters in the query the data host reads: filter[fields][id]=value
     * for each field, filter[polygon][n]=lng,lat for the corners of a Polygon geometry.
     */
    private static String layerURL(String url, JSONObject filters) throws JSONException {
        int mark = url.indexOf('?');
        StringBuilder out = new StringBuilder(mark < 0 ? url : url.substring(0, mark));
        String separator = "?";
        if (mark >= 0) {
            for (String pair : url.substring(mark + 1).split("&")) {
                String name = java.net.URLDecoder.decode(pair.split("=", 2)[0], java.nio.charset.StandardCharsets.UTF_8);
                if (!pair.isEmpty() && !name.startsWith("filter[fields][") && !name.startsWith("filter[polygon][")) {
                    out.append(separator).append(pair);
                    separator = "&";
                }
            }
        }
        JSONObject fields = filters.optJSONObject("fields");
        for (Iterator<String> it = fields == null ? null : fields.keys(); it != null && it.hasNext(); ) {
            String id = it.next();
            out.append(separator).append(encode("filter[fields][" + id + "]")).append('=').append(encode(fields.getString(id)));
            separator = "&";
        }
        JSONObject geometry = filters.optJSONObject("geometry");
        JSONArray ring = geometry != null && "Polygon".equals(geometry.optString("type"))
                ? geometry.getJSONArray("coordinates").getJSONArray(0) : new JSONArray();
        for (int i = 0; i < ring.length(); i++) {
            JSONArray corner = ring.getJSONArray(i);
            out.append(separator).append(encode("filter[polygon][" + i + "]")).append('=')
                    .append(encode(corner.getDouble(0) + "," + corner.getDouble(1)));
            separator = "&";
        }
        return out.toString();
    }

    private static String encode(String text) {
        return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * The work order's inbox: the items deleted (deleted_at) in the tab asked with
     * filter[type]=Archived, the others elsewhere; then the rest of the query.
     */
    private static DocumentStore.Result inbox(JSONArray items, JSONObject query) throws JSONException {
        if (items == null) {
            return null;
        }
        java.util.Map<String, String> params = new java.util.HashMap<>();
        for (Iterator<String> it = query.keys(); it.hasNext(); ) {
            String name = it.next();
            params.put(name, query.getString(name));
        }
        boolean archive = "archived".equalsIgnoreCase(params.get("filter[type]"));
        if (archive) {
            params.remove("filter[type]");
        }
        JSONArray shown = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.has("deleted_at") == archive) {
                shown.put(item);
            }
        }
        return new DocumentStore.Result(200, Query.answer(DocumentStore.envelope(shown), params));
    }

    /**
     * The places of a GET's answer (a map layer's, maps/{m}/layers/{l}, or the user's favorites,
     * whose places name their json_layer_id) carry is_liked from the favorite-annotation records
     * of their layer.
     */
    public DocumentStore.Result liked(String path, DocumentStore.Result result) throws JSONException {
        String[] p = DocumentStore.normalize(path).split("/");
        boolean layer = is(p, "maps", "*", "layers", "*");
        if (result.status == 200 && (layer || is(p, "users", "*", "favorites"))) {
            synchronized (store) {
                markLiked(result.body, layer ? p[1] : "[^/]+", layer ? p[3] : null);
            }
        }
        return result;
    }

    private void markLiked(Object value, String mapID, String layerID) throws JSONException {
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                markLiked(((JSONArray) value).get(i), mapID, layerID);
            }
            return;
        }
        if (!(value instanceof JSONObject)) {
            return;
        }
        JSONObject object = (JSONObject) value;
        JSONObject properties = object.optJSONObject("properties");
        String layer = properties == null ? null : properties.optString("json_layer_id", layerID);
        if (layer != null && object.has("geometry")) {
            // The place's id as the app sends it: its data content record, else the feature's or its properties' id.
            Object id = properties.has("data_content_record_id") ? properties.opt("data_content_record_id")
                    : object.has("id") ? object.opt("id") : properties.opt("id");
            Pattern records = Pattern.compile("work-orders/[^/]+/map/" + mapID + "/layers/" + Pattern.quote(layer) + "/favorite-annotation");
            for (java.util.Map.Entry<String, Object> doc : store.documents.entrySet()) {
                JSONObject record = records.matcher(doc.getKey()).matches() && id != null
                        ? DocumentStore.item(DocumentStore.collection(doc.getValue()), String.valueOf(id)) : null;
                if (record != null && record.has("is_liked")) {
                    properties.put("is_liked", record.get("is_liked"));
                }
            }
        }
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            markLiked(object.get(it.next()), mapID, layerID);
        }
    }

    /** The service of the id among the work order's available services (by category), or null. */
    private JSONObject service(String workOrderID, String serviceID) throws JSONException {
        JSONArray categories = store.list("work-orders/" + workOrderID + "/available-services");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject service = DocumentStore.item(categories.getJSONObject(i).optJSONArray("services"), serviceID);
            if (service != null) {
                return new JSONObject(service.toString());
            }
        }
        return null;
    }

    /** Whether the work order's hours left (allocated less used) cover the service's time_needed. */
    private DocumentStore.Result canBook(String workOrderID, String serviceID, String host) throws JSONException {
        JSONObject workOrder = store.data("work-orders/" + workOrderID);
        JSONObject service = service(workOrderID, serviceID);
        if (workOrder == null || service == null) {
            return DocumentStore.notFound();
        }
        double available = workOrder.optDouble("allocated_hours", 0) - workOrder.optDouble("hours_used", 0);
        double needed = service.optDouble("time_needed", 0);
        JSONObject answer = DocumentStore.fields("can_book_service", available >= needed, "min_time_needed", needed,
                "service", DocumentStore.fields("id", service.opt("id"), "name", service.opt("name"), "time_needed", needed),
                "work_order", DocumentStore.fields("id", workOrder.opt("id"), "time_available", available));
        if (available < needed) {
            answer.put("purchase_url", "https://" + host + "/purchase/hours?work_order_id=" + workOrderID);
        }
        return ok(answer);
    }

    /**
     * autocomplete: {"data": [{description, place_id}]} of the places of the type ("(cities)" is
     * kind city) whose description holds each word of input; details: the place_id's place as the
     * Feature of its point and name.
     */
    private DocumentStore.Result places(boolean details, JSONObject query) throws JSONException {
        JSONArray places = store.list("places");
        JSONArray found = new JSONArray();
        for (int i = 0; places != null && i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            if (details && place.optString("place_id").equals(query.optString("place_id"))) {
                return new DocumentStore.Result(200, DocumentStore.fields("type", "Feature", "geometry", place.opt("geometry"),
                        "properties", DocumentStore.fields("name", place.opt("name"))));
            }
            boolean match = !details && place.optString("kind").equals(query.optString("type").replace("(cities)", "city"));
            for (String word : query.optString("input").toLowerCase().split("\\s+")) {
                match &= place.optString("description").toLowerCase().contains(word);
            }
            if (match) {
                found.put(DocumentStore.fields("description", place.opt("description"), "place_id", place.opt("place_id")));
            }
        }
        return details ? DocumentStore.notFound() : ok(found);
    }

    /** The summary of the page at the URL when it is an HTML file of this server (at host, when known). */
    private DocumentStore.Result linkPreview(java.net.URI url, String host) throws JSONException {
        DocumentStore.StoredFile page = store.file(url.getPath());
        if (page == null || !page.contentType.startsWith("text/html") || host != null && !host.equalsIgnoreCase(url.getAuthority())) {
            return DocumentStore.notFound();
        }
        String html = new String(page.data, java.nio.charset.StandardCharsets.UTF_8);
        Matcher title = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        String ogTitle = meta(html, "og:title");
        String ogDescription = meta(html, "og:description");
        String ogType = meta(html, "og:type");
        return new DocumentStore.Result(200, DocumentStore.fields("type", ogType != null ? ogType : "website",
                "title", ogTitle != null ? ogTitle : title.find() ? title.group(1).trim() : null,
                "description", ogDescription != null ? ogDescription : meta(html, "description"),
                "image", meta(html, "og:image")));
    }

    /** The content of the page's <meta> whose property or name is the key, or null. */
    private static String meta(String html, String key) {
        Matcher tags = Pattern.compile("(?is)<meta\\s[^>]*>").matcher(html);
        while (tags.find()) {
            if (Pattern.compile("(?is)\\b(property|name)\\s*=\\s*([\"']?)" + Pattern.quote(key) + "\\2[\\s/>]").matcher(tags.group()).find()) {
                Matcher content = Pattern.compile("(?is)\\bcontent\\s*=\\s*([\"'])(.*?)\\1").matcher(tags.group());
                return content.find() ? content.group(2) : null;
            }
        }
        return null;
    }

    private static boolean removeFavorite(JSONArray favorites, JSONObject body) {
        for (int i = 0; favorites != null && i < favorites.length(); i++) {
            JSONObject favorite = favorites.optJSONObject(i);
            if (favorite == null) {
                continue;
            }
            if (body.optString("resource_name").equals(favorite.optString("resource_name"))
                    && String.valueOf(body.opt("resource_id")).equals(String.valueOf(favorite.opt("resource_id")))) {
                favorites.remove(i);
                return true;
            }
            if (removeFavorite(favorite.optJSONArray("data"), body)) {
                return true;
            }
        }
        return false;
    }

    /** The place's record (by the body's id) takes the body's fields; another place's record stays. */
    private DocumentStore.Result annotation(String key, JSONObject request) throws JSONException {
        JSONArray records = store.list(key);
        if (records == null) {
            records = new JSONArray();
            store.documents.put(key, DocumentStore.envelope(records));
        }
        JSONObject record = DocumentStore.item(records, String.valueOf(request.opt("id")));
        if (record == null) {
            record = new JSONObject();
            records.put(record);
        }
        copy(request, record);
        return ok(record);
    }

    private static boolean is(String[] p, String... pattern) {
        if (p.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(p[i])) {
                return false;
            }
        }
        return true;
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String field = it.next();
            Object value = from.get(field);
            // Each document keeps its own copy, as a server's answers do.
            to.put(field, value instanceof JSONObject ? new JSONObject(value.toString())
                    : value instanceof JSONArray ? new JSONArray(value.toString()) : value);
        }
    }

    private static DocumentStore.Result ok(Object data) {
        return new DocumentStore.Result(200, DocumentStore.envelope(data));
    }
}
