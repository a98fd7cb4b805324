/*
 * Four plain constants that carry no data of their own.
 */
package com.solrafen.norranex.database;

/**
 * Which storage a query goes to when the caller picks it directly: the server (global and runtime
 * scope), the local copy that mirrors server rows offline (shadow), or the local database.
 */
public enum DataSourceType {
    GLOBAL,
    RUNTIME,
    SHADOW,
    LOCAL
}
