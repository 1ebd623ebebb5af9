/*
 * Callback contract with one method that receives a NetworkError to handle.
 */
package com.gartavex.gartavex.utils;

import com.gartavex.gartavex.network.NetworkError;

public interface IErrorHandler
{
    void handleError(NetworkError errorInfo);
}
