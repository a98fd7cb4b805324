package com.solrafen.norranex.network.exceptions;

public class NorranexApiException extends NorranexClientException {

	private int httpCode;
	/**
	 * Raw API code, kept even when it has no NorranexApiErrorCode constant.
	 */
	private int norranexCode;
	
    public NorranexApiException(String message, int httpCode, int norranexCode) {
        super(message);
        this.httpCode = httpCode;
        this.norranexCode = norranexCode;
    }

    public int getNorranexCode() {
		return norranexCode;
	}
    
	public int getHttpCode() {
		return httpCode;
	}
    
    /**
     * Computed on each call, so an unlisted norranexCode yields UNKNOWN_ERROR while getNorranexCode
     * still returns the raw number.
     */
    public NorranexApiErrorCode getNorranexApiErrorCode() {
    	return NorranexApiErrorCode.fromInt(norranexCode);
    }
}
