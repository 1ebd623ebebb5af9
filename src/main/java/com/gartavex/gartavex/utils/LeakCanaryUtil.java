/*
 * Provides a startup hook that does nothing.
 */
package com.gartavex.gartavex.utils;

public class LeakCanaryUtil {
    public static void startup() {
        // nop
    }
}
