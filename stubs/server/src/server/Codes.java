package server;

/**
 * Part of the stand-in for the app's server: the error codes of the app's NorranexApiErrorCode
 * that the data-source, upload and submit commands reply with.
 */
final class Codes {

    static final int UNKNOWN_ERROR = 0;
    static final int UPLOAD_DATA_DUPLICATE_COLUMN = 23;
    static final int UPLOAD_DATA_NO_COLUMN = 24;
    static final int UPLOAD_DATA_INCORRECT_FILE_FORMAT = 25;
    static final int UPLOAD_DATA_INCORRECT_COLUMN_FORMAT = 26;
    static final int FORM_IS_NOT_FOUND = 36;
    static final int DATA_SOURCE_ERROR = 37;

    /**
     * The result code of a custom data-source command whose message the app shows
     * (DataSourceUtils.ERROR_CUSTOM).
     */
    static final int CUSTOM_COMMAND_ERROR = -100;

    private Codes() {
    }
}
