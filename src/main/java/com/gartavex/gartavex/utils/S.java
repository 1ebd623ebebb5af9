/*
 * Returns data, or def when data is null.
 */
package com.gartavex.gartavex.utils;

public class S {
    static public<T> T test(T data, T def) {
        if (data == null)
            return def;
        return data;
    }
}
