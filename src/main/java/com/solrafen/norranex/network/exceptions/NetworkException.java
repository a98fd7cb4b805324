/*
 * Wraps a transport failure in a client exception, keeping its message and cause.
 */
package com.solrafen.norranex.network.exceptions;

public class NetworkException extends NorranexClientException {

	public NetworkException(String message, Exception e) {
		super(message, e);
	}
}
