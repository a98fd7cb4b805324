/*
 * Resolves typefaces by name through two cache levels: a memory cache of Typeface objects in front
 * of a disk cache of font files. load narrows the requested names to those found in neither cache
 * and passes them, along with both caches, to the subclass's loadFonts. A lookup tries memory
 * first, then reads the file from disk and keeps the result in memory. getTypeFaceOneOf returns
 * the first name that resolves, or Typeface.DEFAULT when none does.
 */
package com.solrafen.norranex.application;

import android.graphics.Typeface;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.File;
import java.util.Collection;

import timber.log.Timber;

public abstract class AbstractFontProvider implements FontsProvider {
  private FontsMemoryCache memoryCache;
  private FontsDiskCache diskCache;

  public AbstractFontProvider(FontsMemoryCache memoryCache, FontsDiskCache diskCache) {
    this.memoryCache = memoryCache;
    this.diskCache = diskCache;
  }

  @Override
  public void load(Collection<String> names) {
    // Collections2.filter returns a live view rather than a copy. The predicate therefore runs
    // while loadFonts iterates and sees the state of the caches at that moment.
    Collection<String> filtered = Collections2.filter(names, new Predicate<String>() {
      @Override
      public boolean apply(final String typefaceName) {
        return typefaceName != null
            && !memoryCache.contains(typefaceName)
            && !diskCache.contains(typefaceName)
            && !"Default".equals(typefaceName);
      }
    });

    loadFonts(filtered, memoryCache, diskCache);
  }

  private Typeface getTypefaceByName(String typefaceName) {
    // For example, getTypeFaceOneOf("Default") looks up "Verdana" in the memory cache, then on
    // disk.
    if ("Default".equals(typefaceName)) {
      typefaceName = "Verdana";
    }
    Typeface typeface = memoryCache.get(typefaceName);
    return typeface == null ? loadFromDiskCache(typefaceName) : typeface;
  }

  /**
   * The same string keys both caches, so a font that loads here is found in memory on later
   * lookups and the disk is skipped.
   */
  protected Typeface loadFromDiskCache(String fileNameWithExtension) {
    Typeface typeface = null;
    File file = diskCache.get(fileNameWithExtension);
    if (file != null && file.exists()) {
      try {
        typeface = Typeface.createFromFile(file);
        memoryCache.put(fileNameWithExtension, typeface);
      } catch (Exception e) {
        Timber.e("Couldn't load typeface from disk cache: %s", e.getMessage());
      }
    }

    return typeface;
  }

  /**
   * Null names are skipped. For example, ("Arial", null, "Default") returns Arial if it is cached,
   * else Verdana, else Typeface.DEFAULT.
   */
  @Override
  public Typeface getTypeFaceOneOf(String... names) {
    Typeface found = null;

    for (String name : names) {
      if (name != null) {
        found = getTypefaceByName(name);
        if (found != null) {
          break;
        }
      }
    }

    return typefaceOrDefault(found);
  }

  @Override
  public void clearMemoryCache() {
    memoryCache.clear();
  }

  private Typeface typefaceOrDefault(Typeface typeface) {
    return typeface == null ? Typeface.DEFAULT : typeface;
  }

  protected abstract void loadFonts(
      Collection<String> names,
      FontsMemoryCache memoryCache,
      FontsDiskCache diskCache);
}
