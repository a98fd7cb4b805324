package com.solrafen.norranex.imageloader;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.solrafen.norranex.utils.Md5;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CustomUrlModelLoader implements ModelLoader<String, InputStream> {
    private static final String TAG = CustomUrlModelLoader.class.getSimpleName();

    private final ModelLoader<Uri, InputStream> uriLoader;
    /**
     * URL to asset file name, filled only by isNorranexAssetUri and shared with every loader from
     * the same Factory.
     */
    private final Map<String, String> modelCache;
    private final AssetImageProvider assetImageProvider;

    CustomUrlModelLoader(ModelLoader<Uri, InputStream> uriLoader,
                         Map<String, String> modelCache,
                         AssetImageProvider assetImageProvider) {
        this.uriLoader = uriLoader;
        this.modelCache = modelCache;
        this.assetImageProvider = assetImageProvider;
    }

    /**
     * Factory for producing CustomUrlModelLoaders from Uri ModelLoaders.
     */
    public static class Factory implements ModelLoaderFactory<String, InputStream> {
        /**
         * Created once per factory and passed to each loader it builds, so a URL resolved by one
         * loader is found by all of them.
         */
        private final Map<String, String> modelCache = Collections.synchronizedMap(new HashMap<String, String>());
        private final AssetImageProvider assetImageProvider;

        Factory(AssetManager assetManager) {
            this.assetImageProvider = new AssetImageProvider(assetManager);
        }

        @NonNull
        @Override
        public ModelLoader<String, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new CustomUrlModelLoader(multiFactory.build(Uri.class, InputStream.class), modelCache, assetImageProvider);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull String model, int width, int height,
                                               @NonNull Options options) {
        Uri uri = toUri(model);
        return uri == null ? null : uriLoader.buildLoadData(uri, width, height, options);
    }

    @Override
    public boolean handles(@NonNull String model) {
        return isUri(model);
    }

    @Nullable
    private Uri toUri(String toParse) {
        // Only a lookup; the entry must already have been added through handles().
        String fileName = modelCache.get(toParse);
        return fileName == null ? null : Uri.parse("file:///android_asset/ContentImages/" + fileName);
    }

    private boolean isUri(String toParse) {
        // Models without the http prefix are rejected without touching the cache or the asset
        // list; https URLs also pass this prefix test.
        return toParse.startsWith("http") ? isNorranexAssetUri(toParse) : false;
    }

    private boolean isNorranexAssetUri(String imageUri) {
        boolean contains = modelCache.containsKey(imageUri);
        if (!contains) {
            // A miss is not cached, so the same unknown URL is hashed and looked up again on every
            // call.
            String assetImageName = assetImageProvider.getFileNameInAsset(Md5.md5(imageUri).toUpperCase());
            if (assetImageName != null) {
                modelCache.put(imageUri, assetImageName);
                return true;
            }
        }
        return contains;
    }

    static final class AssetImageProvider {
        private final AssetManager assetManager;
        private Map<String, String> assetImageNames;

        AssetImageProvider(AssetManager assetManager) {
            this.assetManager = assetManager;
        }

        String getFileNameInAsset(String fileName) {
            // The folder is listed on the first lookup only; afterwards the stored map is reused,
            // including an empty one left by a failed listing.
            if (assetImageNames == null) {
                assetImageNames = load();
            }
            return assetImageNames.get(fileName);
        }

        private Map<String, String> load() {
            return getAssetFileNames(assetManager, "ContentImages");
        }

        private Map<String, String> getAssetFileNames(AssetManager assetManager, String path) {
            String[] fileNames = {};
            try {
                fileNames = assetManager.list(path);
            } catch (IOException e1) {
                Log.d(TAG, e1.getMessage(), e1);
            }
            Map<String, String> result = new HashMap<>();
            // Cuts text after the last dot when a dot appears after the first character:
            // 'AB12.jpg' becomes 'AB12', 'x.tar.gz' becomes 'x.tar', '.hidden' stays whole; two
            // files sharing a base name collide and the later one listed wins.
            for (String fileName : fileNames) {
                //remove extension
                String name = fileName.indexOf(".") > 0 ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
                result.put(name, fileName);
            }
            return result;
        }
    }
}
