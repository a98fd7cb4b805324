package server;

import java.util.Map;

/**
 * Part of the stand-in for the app's server: one processor command ("cmd"), as the app sends it.
 */
interface Command {

    /**
     * Answers the command's form fields with the body of a 200 reply; an ApiException becomes the
     * error reply the app parses.
     */
    String handle(Map<String, String> form) throws ApiException;
}
