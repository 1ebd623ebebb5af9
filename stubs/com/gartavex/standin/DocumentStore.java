package com.gartavex.standin;

// Stand-in for the storage behind the app's REST API ({apiHost}/api/v1/...) and data host
// ({dataHost}/...): JSON documents kept by path, loaded from a seed and changed by what the app
// sends. It holds no answers of its own; the seed carries the shapes the app reads.
//
// Seed (one JSON object; every key optional):
//   "documents": { path: document }   path as the app's code writes it: "users/profile" is under
//                                     /api/v1/, "/x" is from the host root, "weather?units=metric"
//                                     carries a query; without one, Query computes a GET
//                                     with a query from the path's document
//   "aliases":   { path: path }       a path answered from another one ("users/profile" -> "users/101")
//   "public":    [ path ]             paths served without a Bearer token (e.g. "today")
//   "files":     { "/files/a.png": "text" or "data:image/png;base64,..." }  served as they are
//   "expires_in": seconds             lifetime of the access tokens the sign-in issues (3600)
//   "actions":   { name: {fields} }   a POST, PUT or PATCH to "{path}/{name}", with nothing stored
//                                     there, puts the fields into the object at {path}
// A stored {"$ref": path} is answered as the object stored at that path (its "data" object).

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DocumentStore {

    /** A stored file: its bytes and content type. */
    public static class StoredFile {
        public final byte[] data;
        public final String contentType;

        StoredFile(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    /** The outcome of a request: status and JSON body (null for none). */
    public static class Result {
        public final int status;
        public final Object body;

        Result(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    final Map<String, Object> documents = new HashMap<>();
    private final Map<String, String> aliases = new HashMap<>();
    private final Set<String> publicPaths = new HashSet<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, JSONObject> actions = new HashMap<>();
    private long expiresIn = 3600;

    /** Replaces every document, alias, public path and file with the seed's. */
    public synchronized void load(String seedJson) throws JSONException {
        JSONObject seed = seedJson == null ? new JSONObject() : new JSONObject(seedJson);
        documents.clear();
        aliases.clear();
        publicPaths.clear();
        files.clear();
        actions.clear();

        JSONObject docs = seed.optJSONObject("documents");
        if (docs != null) {
            for (Iterator<String> it = docs.keys(); it.hasNext(); ) {
                String key = it.next();
                documents.put(normalize(key), docs.get(key));
            }
        }
        JSONObject alias = seed.optJSONObject("aliases");
        if (alias != null) {
            for (Iterator<String> it = alias.keys(); it.hasNext(); ) {
                String key = it.next();
                aliases.put(normalize(key), normalize(alias.getString(key)));
            }
        }
        JSONArray open = seed.optJSONArray("public");
        if (open != null) {
            for (int i = 0; i < open.length(); i++) {
                publicPaths.add(normalize(open.getString(i)));
            }
        }
        JSONObject fileSeed = seed.optJSONObject("files");
        if (fileSeed != null) {
            for (Iterator<String> it = fileSeed.keys(); it.hasNext(); ) {
                String key = it.next();
                files.put(key, decodeFile(key, fileSeed.getString(key)));
            }
        }
        JSONObject actionSeed = seed.optJSONObject("actions");
        if (actionSeed != null) {
            for (Iterator<String> it = actionSeed.keys(); it.hasNext(); ) {
                String key = it.next();
                actions.put(key, actionSeed.getJSONObject(key));
            }
        }
        expiresIn = seed.optLong("expires_in", 3600);
    }

    public synchronized long getExpiresIn() {
        return expiresIn;
    }

    public synchronized boolean isPublic(String path) {
        return publicPaths.contains(resolveAlias(path));
    }

    public synchronized StoredFile file(String path) {
        return files.get(path);
    }

    public synchronized void putFile(String path, byte[] data, String contentType) {
        files.put(path, new StoredFile(data, contentType));
    }

    /** What a GET of the path answers, or null when nothing is stored there. */
    public synchronized Object document(String path) {
        String key = resolveAlias(path);
        Object doc = documents.get(key);
        if (doc != null) {
            return doc;
        }
        JSONObject item = findItem(key);
        return item == null ? null : envelope(item);
    }

    /** GET with a query: the exact path and query first, then what Query computes from the path's. */
    public synchronized Result get(String path, String query) throws JSONException {
        Object doc = query == null ? null : document(path + "?" + query);
        if (doc == null) {
            doc = Query.answer(resolve(document(path)), query);
        }
        return doc == null ? notFound() : new Result(200, resolve(doc));
    }

    /**
     * Adds the body to the collection at the path ({"data": [...]} or a bare array) with a new
     * id and answers {"data": item}; with nothing stored there, the collection is created. A
     * single stored object takes the body's fields instead.
     */
    public synchronized Result post(String path, JSONObject body) throws JSONException {
        String key = resolveAlias(path);
        Object doc = documents.get(key);
        Result acted = doc == null ? act(key) : null;
        if (acted != null) {
            return acted;
        }
        if (doc == null) {
            doc = envelope(new JSONArray());
            documents.put(key, doc);
        }
        JSONArray list = collection(doc);
        if (list == null) {
            return update(path, body);
        }
        body.put("id", nextID(list));
        list.put(body);
        return new Result(201, envelope(body));
    }

    /**
     * PUT and PATCH: the body's fields go into the stored object (into its "data" object when it
     * has one) or into the item of the parent collection; answers what a GET would.
     */
    public synchronized Result update(String path, JSONObject body) throws JSONException {
        String key = resolveAlias(path);
        Object doc = documents.get(key);
        JSONObject target;
        if (doc instanceof JSONObject) {
            JSONObject data = ((JSONObject) doc).optJSONObject("data");
            target = data != null ? data : (JSONObject) doc;
        } else if (doc == null) {
            target = findItem(key);
        } else {
            return new Result(409, message("Not an object: " + path));
        }
        if (target == null) {
            Result acted = act(key);
            return acted != null ? acted : notFound();
        }
        Object id = target.opt("id");
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String field = it.next();
            target.put(field, body.get(field));
        }
        if (id != null) {
            target.put("id", id);
        }
        return new Result(200, document(key));
    }

    /** Removes the document at the path, or the item from its parent collection. */
    public synchronized Result delete(String path) {
        String key = resolveAlias(path);
        if (documents.remove(key) != null) {
            return new Result(204, null);
        }
        int slash = key.lastIndexOf('/');
        if (slash >= 0 && remove(collection(documents.get(key.substring(0, slash))), key.substring(slash + 1))) {
            return new Result(204, null);
        }
        return notFound();
    }

    /** "{path}/{action}" of a seeded action: its fields go into the object at {path}; else null. */
    private Result act(String key) throws JSONException {
        int slash = key.lastIndexOf('/');
        JSONObject fields = slash < 0 ? null : actions.get(key.substring(slash + 1));
        if (fields == null) {
            return null;
        }
        String path = key.substring(0, slash);
        Object doc = documents.get(path);
        JSONObject target = doc instanceof JSONObject ? (JSONObject) doc : findItem(path);
        if (target != null && target.optJSONObject("data") != null) {
            target = target.getJSONObject("data");
        }
        if (target == null) {
            return null;
        }
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String field = it.next();
            target.put(field, fields.get(field));
        }
        return new Result(200, document(path));
    }

    /** A copy of the value with each {"$ref": path} replaced by the object stored there. */
    private Object resolve(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.length() == 1 && object.has("$ref")) {
                Object ref = document(object.getString("$ref"));
                JSONObject data = ref instanceof JSONObject ? ((JSONObject) ref).optJSONObject("data") : null;
                return ref == null ? JSONObject.NULL : resolve(data != null ? data : ref);
            }
            JSONObject copy = new JSONObject();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                copy.put(key, resolve(object.get(key)));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                copy.put(resolve(array.get(i)));
            }
            return copy;
        }
        return value;
    }

    static Result notFound() {
        return new Result(404, message("Not found"));
    }

    /** {"data": value}, the envelope the app's models read. */
    static JSONObject envelope(Object value) {
        return fields("data", value);
    }

    static JSONObject message(String text) {
        return fields("message", text);
    }

    /** A JSON object of name, value pairs. */
    static JSONObject fields(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private String resolveAlias(String path) {
        String key = normalize(path);
        String target = aliases.get(key);
        return target == null ? key : target;
    }

    /** "a/b/12" with nothing stored there: item 12 of the collection at "a/b". */
    private JSONObject findItem(String key) {
        int slash = key.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }
        return item(collection(documents.get(key.substring(0, slash))), key.substring(slash + 1));
    }

    /** The "data" object of the document at the path, or null. */
    JSONObject data(String path) {
        Object doc = document(path);
        return doc instanceof JSONObject ? ((JSONObject) doc).optJSONObject("data") : null;
    }

    /** The list of the collection at the path ({"data": [...]} or a bare array), or null. */
    JSONArray list(String path) {
        return collection(document(path));
    }

    /** Now, to the second, as the server writes its times. */
    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** The item of the list (none: null) whose id is the given one, or null. */
    static JSONObject item(JSONArray list, String id) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && id.equals(String.valueOf(item.opt("id")))) {
                return item;
            }
        }
        return null;
    }

    /** Removes the item of the list (none: nothing) whose id is the given one; false if none was. */
    static boolean remove(JSONArray list, String id) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && id.equals(String.valueOf(item.opt("id")))) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    /** The list of a collection document ({"data": [...]} or a bare array), or null. */
    static JSONArray collection(Object doc) {
        if (doc instanceof JSONArray) {
            return (JSONArray) doc;
        }
        if (doc instanceof JSONObject) {
            return ((JSONObject) doc).optJSONArray("data");
        }
        return null;
    }

    /** One past the highest id of the list's items (1 for none, or no list). */
    static long nextID(JSONArray list) {
        long max = 0;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                max = Math.max(max, item.optLong("id"));
            }
        }
        return max + 1;
    }

    /** Trailing slashes are dropped; "/api/v1/x" and "x" are the same document. */
    static String normalize(String path) {
        if (path.startsWith("/api/v1/")) {
            path = path.substring("/api/v1/".length());
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static StoredFile decodeFile(String path, String value) {
        if (value.startsWith("data:")) {
            int comma = value.indexOf(',');
            String meta = value.substring(5, comma);
            String type = meta.endsWith(";base64") ? meta.substring(0, meta.length() - 7) : meta;
            byte[] data = meta.endsWith(";base64")
                    ? Base64.getDecoder().decode(value.substring(comma + 1))
                    : value.substring(comma + 1).getBytes(StandardCharsets.UTF_8);
            return new StoredFile(data, type);
        }
        String type = path.endsWith(".svg") ? "image/svg+xml"
                : path.endsWith(".json") ? "application/json" : "text/plain; charset=utf-8";
        return new StoredFile(value.getBytes(StandardCharsets.UTF_8), type);
    }

    /** Parses a JSON request body; an empty one is an empty object. */
    static JSONObject parseJSON(String text) throws JSONException {
        if (text.trim().isEmpty()) {
            return new JSONObject();
        }
        Object value = new JSONTokener(text).nextValue();
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        return envelope(value);
    }
}
