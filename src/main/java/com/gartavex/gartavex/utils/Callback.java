/*
 * Extends Finish with a failure path that receives a NetworkError.
 */
package com.gartavex.gartavex.utils;

import com.gartavex.gartavex.network.NetworkError;

public interface Callback<Type> extends Finish<Type> {
    void failure(NetworkError error);
}
