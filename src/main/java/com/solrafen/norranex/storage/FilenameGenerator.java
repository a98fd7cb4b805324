/*
 * Turns a key into a base file name for the storage folders to use.
 */
package com.solrafen.norranex.storage;

/**
 * Maps a key to a file name without extension; null on error.
 */
public interface FilenameGenerator {

    String generate(String key);
}
