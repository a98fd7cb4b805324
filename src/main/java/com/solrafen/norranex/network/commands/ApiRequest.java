/*
 * The contract the request senders read: where to post, which fields, which command and how to
 * parse the reply.
 */
package com.solrafen.norranex.network.commands;

import java.util.Map;

/**
 * A command posted as form fields to an API endpoint; the JSON reply is read as the response type.
 */
public interface ApiRequest<T> {

    String getApiEndpoint();

    /**
     * The live map of the form fields; "cmd" holds getCommand().
     */
    Map<String, Object> getParams();

    String getCommand();

    /**
     * Null in the commands whose raw reply the caller reads itself.
     */
    Class<T> getResponseType();
}
