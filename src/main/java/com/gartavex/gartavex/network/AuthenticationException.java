/*
 * An IOException that signals the user is not authenticated, with a fixed message.
 */
package com.gartavex.gartavex.network;

import java.io.IOException;

public class AuthenticationException extends IOException {
    public AuthenticationException() {
        super("User not authenticated");
    }
}
