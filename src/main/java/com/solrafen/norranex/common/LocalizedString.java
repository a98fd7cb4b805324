/*
 * Lets a text be resolved by its localization id, falling back to a default string.
 */
package com.solrafen.norranex.common;

/**
 * A text looked up in the app's localizations, with the text to show when there is none.
 */
public interface LocalizedString {

    String getLocalizationId();

    String getDefaultString();
}
