/*
 * Maps each typeface name to a file of that name in a "fonts" subfolder of the given cache folder,
 * and creates the subfolder in the constructor.
 */
package com.solrafen.norranex.application;

import java.io.File;

import timber.log.Timber;

public class AndroidFontsDiskCache implements FontsDiskCache {
  private File fontsDirectory;

  public AndroidFontsDiskCache(File rootCacheFolder) {
    fontsDirectory = new File(rootCacheFolder, "fonts");
    if (!fontsDirectory.exists()) {
      // mkdir creates only the last path level, so rootCacheFolder must already exist for the
      // subfolder to be made.
      fontsDirectory.mkdir();
    }
  }

  @Override
  public File get(String typefaceName) {
    File file = getTypefaceFile(typefaceName);
    return (file != null && file.exists()) ? file : null;
  }

  @Override
  public boolean contains(String typefaceName) {
    File file = getTypefaceFile(typefaceName);
    return file != null && file.exists();
  }

  /**
   * Returns the path without creating the file, whether or not it exists.
   */
  @Override
  public File createFileForFont(String typefaceName) {
    return getTypefaceFile(typefaceName);
  }

  private File getTypefaceFile(String typefaceName) {
    File file = null;
    try {
      file = new File(fontsDirectory, typefaceName);
    } catch (NullPointerException e) {
      Timber.e(e);
    }
    return file;
  }
}
