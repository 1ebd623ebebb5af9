/*
 * Callback with a single method that receives one value of the given type.
 */
package com.gartavex.gartavex.utils;

public interface Call<Type> {
    void invoke(Type value);
}
