package com.solrafen.norranex.network.responses;

/**
 * Reply of "logoutOAuth"; the app reads nothing from it.
 */
public class UserLogoutResponse {
}
