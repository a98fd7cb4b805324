/*
 * Font files on disk, keyed by typeface name: get reads a stored file, contains checks for one,
 * and createFileForFont gives the target for a download.
 */
package com.solrafen.norranex.application;

import java.io.File;

public interface FontsDiskCache {

    /**
     * Returns the stored font file, or null when there is none.
     */
    File get(String typefaceName);

    boolean contains(String typefaceName);

    /**
     * Returns the file a downloaded font is to be written to.
     */
    File createFileForFont(String typefaceName);
}
