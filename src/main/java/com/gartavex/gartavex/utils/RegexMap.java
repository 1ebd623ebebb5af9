package com.gartavex.gartavex.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * A map keyed by regular expressions: get and put use the pattern text as it is, matching returns
 * the values of every pattern that matches a whole name.
 */
public class RegexMap<V> {

    private static class Entry<V> {
        final Pattern pattern;
        V value;

        Entry(String regex, V value) {
            // Compiled once, when a pattern is first put; a malformed regex throws
            // PatternSyntaxException here, before anything is stored.
            this.pattern = Pattern.compile(regex);
            this.value = value;
        }
    }

    private final LinkedHashMap<String, Entry<V>> entries = new LinkedHashMap<>();

    public synchronized V get(String regex) {
        Entry<V> entry = entries.get(regex);
        return entry == null ? null : entry.value;
    }

    public synchronized void put(String regex, V value) {
        Entry<V> entry = entries.get(regex);
        if (entry == null) {
            entries.put(regex, new Entry<>(regex, value));
        } else {
            // Replacing a value keeps the compiled pattern and its place in iteration order.
            entry.value = value;
        }
    }

    public synchronized void clear() {
        entries.clear();
    }

    /**
     * Values in insertion order of their patterns; empty when nothing matches.
     */
    public synchronized Collection<V> matching(String name) {
        ArrayList<V> result = new ArrayList<>();
        for (Entry<V> entry : entries.values()) {
            // matches() needs the whole name to match, unlike find().
            if (entry.pattern.matcher(name).matches()) {
                result.add(entry.value);
            }
        }
        return result;
    }
}
