/*
 * Defines a checked exception with a fixed message for authorization-requiring calls made without
 * a stored token.
 */
package com.gartavex.gartavex.network;

public class UnauthenticatedException extends Exception {
    public UnauthenticatedException() {
        super("Called a method that requires authorization without an auth token stored.");
    }
}
