/*
 * Signals a response that could not be parsed, keeping the class name passed in along with the
 * message and the cause.
 */
package com.solrafen.norranex.network.exceptions;

public class ParseResponseException extends NorranexClientException {

	private static final long serialVersionUID = -1649567124445492248L;
	private String className;
	

	public ParseResponseException(String className, String message, Throwable throwable) {
		super(message, throwable);
		this.className = className;
	}

	public String getClassName() {
		return className;
	}
	
	
	
	
}
