/*
 * Turns a Photo into an image stream by choosing a URL and delegating to the Glide loader
 * registered for String models. When a photo has both a non-blank thumbnail and a non-blank full
 * URL, it loads the thumbnail first and falls back to the full URL through PhotoFetcher, which
 * tries each delegate fetcher in turn. The primary URL is memoised per photo and requested size in
 * a ModelCache of 500 entries shared by all loaders from one Factory.
 */
package com.solrafen.norranex.imageloader;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"rawtypes", "unchecked"})
public class PhotoModelLoader implements ModelLoader<Photo, InputStream> {

    private final ModelLoader<String, InputStream> concreteLoader;
    private final ModelCache<Photo, String> modelCache;

    private PhotoModelLoader(ModelLoader<String, InputStream> concreteLoader,
                             ModelCache<Photo, String> modelCache) {
        this.concreteLoader = concreteLoader;
        this.modelCache = modelCache;
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(Photo photo, int width, int height, Options options) {
        String url = null;
        if (modelCache != null) {
            // The cache key is photo plus width and height, so the same photo at another size
            // recomputes the URL.
            url = modelCache.get(photo, width, height);
        }
        if (url == null) {
            url = getUrl(photo);
            // No usable URL means this loader cannot load the photo, and null tells Glide so.
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            if (modelCache != null) {
                modelCache.put(photo, width, height, url);
            }
        }

        // The alternate URL is not cached and is recomputed on every call.
        String alternateUrl = getAlternateUrl(photo);

        LoadData<InputStream> primaryLoadData = concreteLoader.buildLoadData(url, width, height, options);
        // With no fallback URL, or if the delegate cannot load the primary one, the primary result
        // is returned as is.
        if (primaryLoadData == null || alternateUrl == null) {
            return primaryLoadData;
        }

        LoadData<InputStream> alternateLoadData = concreteLoader.buildLoadData(alternateUrl, width, height, options);
        if (alternateLoadData != null) {
            List<DataFetcher<InputStream>> dataFetchers = new ArrayList<>(2);
            dataFetchers.add(primaryLoadData.fetcher);
            dataFetchers.add(alternateLoadData.fetcher);
            PhotoFetcher photoFetcher = new PhotoFetcher(dataFetchers);
            List<Key> alternateKeys = getAlternateKeys(alternateUrl);
            // The source key stays the primary URL's; the alternate URL goes in as an extra key so
            // data cached under it can also satisfy this request.
            return new LoadData<>(primaryLoadData.sourceKey, alternateKeys, photoFetcher);
        }
        return primaryLoadData;
    }

    private String getUrl(Photo photo) {
        String thumbnail = photo.getThumbnail();
        if (StringUtils.isNotBlank(thumbnail)) {
            return thumbnail;
        }
        return photo.getUrl();
    }

    @Nullable
    private String getAlternateUrl(Photo photo) {
        // Example: thumbnail 't.jpg' and url 'full.jpg' give primary 't.jpg' and alternate
        // 'full.jpg'; a blank thumbnail gives primary 'full.jpg' and no alternate.
        if (StringUtils.isBlank(photo.getThumbnail())) {
            // we will not have Alternate path
            return null;
        }
        String url = photo.getUrl();
        if (StringUtils.isNotBlank(url)) {
            return url;
        }
        return null;
    }

    private static List<Key> getAlternateKeys(final String alternateUrl) {
        return Lists.newArrayList((Key) new GlideUrl(alternateUrl));
    }

    @Override
    public boolean handles(@NonNull Photo photo) {
        // Every Photo is accepted; a photo with no URL is refused later when buildLoadData returns
        // null.
        return true;
    }

    public static class Factory implements ModelLoaderFactory<Photo, InputStream> {

        private final ModelCache<Photo, String> modelCache = new ModelCache<>(500);

        @Override
        public ModelLoader<Photo, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new PhotoModelLoader(multiFactory.build(String.class, InputStream.class), modelCache);
        }

        @Override
        public void teardown() {

        }

    }

    static class PhotoFetcher implements DataFetcher<InputStream>, DataFetcher.DataCallback<InputStream> {

        private final List<DataFetcher<InputStream>> fetchers;
        private DataCallback<? super InputStream> callback;

        /**
         * Index of the fetcher now running; it only increases, so a repeated loadData resumes from
         * it rather than from the first fetcher.
         */
        private int currentIndex;
        private List<Throwable> exceptions = new ArrayList<>();
        private Priority priority;

        public PhotoFetcher(List<DataFetcher<InputStream>> fetchers) {
            this.fetchers = fetchers;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            this.priority = priority;
            this.callback = callback;
            // Passes itself as callback so each result returns through onDataReady or onLoadFailed
            // before it reaches Glide's callback.
            fetchers.get(currentIndex).loadData(priority, this);
        }

        @Override
        public void cleanup() {
            if (exceptions != null) {
                exceptions.clear();
            }
            exceptions = null;

            for (DataFetcher<InputStream> fetcher : fetchers) {
                fetcher.cleanup();
            }
        }

        @Override
        public void cancel() {
            for (DataFetcher<InputStream> fetcher : fetchers) {
                fetcher.cancel();
            }
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            // Taken from the first fetcher, which presumes every fetcher delivers the same data
            // class and source.
            return fetchers.get(0).getDataClass();
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return fetchers.get(0).getDataSource();
        }

        @Override
        public void onDataReady(@Nullable InputStream data) {
            if (data != null) {
                callback.onDataReady(data);
            } else {
                // A null stream counts as a miss and moves on without recording an exception.
                startNextOrFail();
            }
        }

        @Override
        public void onLoadFailed(@NonNull Exception e) {
            exceptions.add(e);

            startNextOrFail();
        }

        private void startNextOrFail() {
            // With two fetchers, a failure at index 0 starts index 1, and a failure there reports
            // one GlideException carrying a copy of every exception collected.
            if (currentIndex < fetchers.size() - 1) {
                currentIndex++;
                loadData(priority, callback);
            } else {
                callback.onLoadFailed(new GlideException("Fetch failed", new ArrayList<>(exceptions)));
            }
        }

    }

}
