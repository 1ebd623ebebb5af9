/*
 * Checked exception with a fixed message, for when there is no internet connection.
 */
package com.gartavex.gartavex.network;

public class ConnectionException extends Exception {
	public ConnectionException() {
		super("Not Connected To The Internet");
	}
}
