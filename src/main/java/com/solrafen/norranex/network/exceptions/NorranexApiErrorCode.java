/*
 * Maps the numeric error codes in API responses to named constants, with UNKNOWN_ERROR for any
 * code it does not list.
 */
package com.solrafen.norranex.network.exceptions;

public enum NorranexApiErrorCode {
	UNKNOWN_ERROR(0),
	USER_INCORRECT_CREDENTIALS(3),
	USER_ALREADY_EXISTS(4),
	ACCOUNT_NOT_ACTIVATED(7),
	USER_DOES_NOT_EXIST(6),
	USER_IS_PREDEFINED(18),
	MEMBER_ID_NOT_FOUND(19),
	MEMBER_ID_NOT_AVAILABLE(20),
	USER_ID_DISABLED(21),
	APP_IS_DISABLED(22),
	UPLOAD_DATA_DUPLICATE_COLUMN(23),
	UPLOAD_DATA_NO_COLUMN(24),
	UPLOAD_DATA_INCORRECT_FILE_FORMAT(25),
	UPLOAD_DATA_INCORRECT_COLUMN_FORMAT(26),
	NORRANEX_USER_ALREADY_EXISTS(29),
	USER_EMAIL_IS_INVALID(30),
	PDF_PASSWORD_PROTECTED(31),
	FORM_IS_NOT_FOUND(36),
    DATA_SOURCE_ERROR(37),
	TRIAL_IS_EXPIRED(40);
	
	public final int apiCode;
	
	private NorranexApiErrorCode(int value) {
		apiCode = value;
	}
	
	/**
	 * Scans every constant in turn and returns the first whose apiCode matches, so order does not
	 * matter; for example, 5 has no constant and yields UNKNOWN_ERROR.
	 */
	public static NorranexApiErrorCode fromInt(int value) {
		for (NorranexApiErrorCode e : values()) {
			if (e.apiCode == value) {
				return e;
			}
		}
		return UNKNOWN_ERROR;
	}

}
