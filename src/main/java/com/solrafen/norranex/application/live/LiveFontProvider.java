/*
 * Resolves font names to Typefaces by first looking for a bundled TrueType file under the app's
 * "fonts" asset folder and then falling back to other sources. loadFonts handles a batch: each
 * font found in assets goes straight into the memory cache, and the names that were not found are
 * handed together to the optional network provider. loadFromDiskCache applies the same asset-first
 * lookup to a single name and only falls back to the parent's disk-cache lookup when no bundled
 * file exists. Both paths build asset file names through the same canonicalisation, so a name
 * resolves to the same file in either path.
 */
package com.solrafen.norranex.application.live;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.google.common.collect.Lists;
import com.solrafen.norranex.application.AbstractFontProvider;
import com.solrafen.norranex.application.FontsDiskCache;
import com.solrafen.norranex.application.FontsMemoryCache;
import com.solrafen.norranex.application.FontsProvider;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

class LiveFontProvider extends AbstractFontProvider {

    private static String FONTS_ASSETS_DIRECTORY = "fonts";
    private static final String TAG = "LiveFontProvider";
    private Context applicationContext;
    /**
     * May be null, in which case fonts missing from assets are simply left unloaded by loadFonts.
     */
    private FontsProvider networkFontProvider;
    private final FontsMemoryCache memoryCache;

    public LiveFontProvider(Context applicationContext,
                            FontsMemoryCache memoryCache,
                            FontsDiskCache diskCache,
                            FontsProvider networkFontProvider) {
        super(memoryCache, diskCache);
        this.memoryCache = memoryCache;
        this.applicationContext = applicationContext;
        this.networkFontProvider = networkFontProvider;
    }

    @Override
    protected void loadFonts(Collection<String> fonts, FontsMemoryCache memoryCache, FontsDiskCache diskCache) {
        AssetManager assets = applicationContext.getAssets();
        // A set is used so that a name repeated in the input is requested from the network only
        // once.
        Set<String> missed = new HashSet<>();
        for (String font : fonts) {
            Typeface typeface = loadFontFromAsset(font, assets);
            if (typeface != null) {
                memoryCache.put(font, typeface);
            } else {
                missed.add(font);
            }
        }
        // The network request is made once for the whole batch after the loop, not once per
        // missing font.
        if (!missed.isEmpty() && networkFontProvider != null) {
            networkFontProvider.load(missed);
        }
    }

    /**
     * Returns null when the file is not listed in the assets folder. Callers use that null to
     * choose a fallback source.
     */
    private Typeface loadFontFromAsset(String name, AssetManager assets) {
        String fontFileName = getFontFileName(name);
        if (assetsHasFont(assets, fontFileName)) {
            String fontPath = getFontAssetsPath(fontFileName);
            return Typeface.createFromAsset(assets, fontPath);
        }
        return null;
    }

    /**
     * Lower-cases with a fixed locale so the result does not depend on the device language. For
     * example, "Open Sans" becomes "open_sans".
     */
    private String canonicalizeFontName(String fontName) {
        return fontName.replace(" ", "_").toLowerCase(Locale.US);
    }

    /**
     * Checks for an exact name match in the folder listing. If listing the folder throws
     * IOException, the result stays false and the font is treated as missing.
     */
    private boolean assetsHasFont(AssetManager assets, String fontFileName) {
        boolean result = false;
        try {
            String[] list = assets.list(FONTS_ASSETS_DIRECTORY);
            result = Lists.newArrayList(list).contains(fontFileName);
        } catch (IOException e) {
            // NOP
        }
        return result;
    }

    /**
     * For example, "Open Sans" maps to "open_sans.ttf", and getFontAssetsPath then turns that into
     * "fonts/open_sans.ttf" on Android.
     */
    private String getFontFileName(String fontName) {
        return canonicalizeFontName(fontName) + ".ttf";
    }

    private String getFontAssetsPath(String fontFileName) {
        return FONTS_ASSETS_DIRECTORY + File.separator + fontFileName;
    }

    /**
     * A bundled asset wins over anything stored on disk. The asset result is also put into the
     * memory cache so later lookups skip the asset read.
     */
    @Override
    protected Typeface loadFromDiskCache(String fontName) {
        Typeface result = loadFontFromAsset(fontName, applicationContext.getAssets());
        if (result!=null){
            memoryCache.put(fontName, result);
        } else {
            result = super.loadFromDiskCache(fontName);
        }

        return result;
    }
}
