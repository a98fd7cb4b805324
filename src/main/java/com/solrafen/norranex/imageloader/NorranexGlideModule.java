/*
 * Registers the app's two model loaders with Glide.
 */
package com.solrafen.norranex.imageloader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

/**
 * The app's Glide setup: image URLs bundled in the assets are read from there, and photos are
 * loaded thumbnail first.
 */
@GlideModule
public final class NorranexGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // prepend puts the asset loader ahead of Glide's built-in String loaders, so it gets the
        // first chance at every String model.
        registry.prepend(String.class, InputStream.class, new CustomUrlModelLoader.Factory(context.getAssets()));
        // append is enough for Photo, since Glide has no built-in loader for it.
        registry.append(Photo.class, InputStream.class, new PhotoModelLoader.Factory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Glide then skips looking for modules declared in the manifest.
        return false;
    }
}
