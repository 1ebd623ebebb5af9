/*
 * Hands objects between callers by parking each under a fresh random UUID string; get returns it
 * once, because reading also removes the entry.
 */
package com.gartavex.gartavex.utils;

import java.util.HashMap;
import java.util.UUID;

public class Transfer {
    public static final Transfer shared = new Transfer();

    private HashMap<String, Object> map = new HashMap<>();

    private Transfer() {}

    public <T> String add(T obj) {
        String guid = UUID.randomUUID().toString();
        map.put(guid, obj);
        return guid;
    }

    public <T> T get(String guid) {
        Object obj = map.get(guid);
        map.remove(guid);
        return (T)obj;
    }
}
