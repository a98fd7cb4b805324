/*
 * Task returning a value of type V that may throw any exception.
 */
package com.solrafen.norranex.database.orm;

public interface BatchCallable<V> {

    V call() throws Exception;

}
