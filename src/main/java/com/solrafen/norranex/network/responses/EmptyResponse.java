package com.solrafen.norranex.network.responses;

/**
 * The response of a command whose reply body carries nothing the app reads.
 */
public class EmptyResponse {
}
