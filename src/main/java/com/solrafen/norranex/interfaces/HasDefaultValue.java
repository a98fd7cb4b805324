/*
 * Gives the default only as a string; turning it into a value is left to the caller.
 */
package com.solrafen.norranex.interfaces;

/**
 * A control whose value starts from a configured default (for images, a path or url).
 */
public interface HasDefaultValue {

    String getDefaultValue();
}
