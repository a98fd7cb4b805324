/*
 * Supplies the app's config from an encrypted file bundled in the assets. The version comes from
 * the appVersion string resource. The file is chosen by device type, falling back to the default
 * entry, then decrypted once and cached. It reports itself as local, which ConfigLoader uses to
 * rank it ahead of a remote source with the same version.
 */
package com.solrafen.norranex.application.configloader;

import android.content.Context;
import android.content.res.AssetManager;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.utils.Encryptor;
import com.solrafen.norranex.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Loads config from assets
 */
public class AssetsConfigProvider extends ConfigProvider {

    private String configString = null;
    private Boolean isAvailable = null;
    private final Object availabilityFlagLocker = new Object();
    /**
     * Held weakly so the provider does not keep the Context alive. getConfig returns null if the
     * context is gone and nothing is cached yet.
     */
    private final WeakReference<Context> contextWeakReference;

    public AssetsConfigProvider(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
    }

    @Override
    public ConfigVersion getVersion() {
        // The resource string must parse as a long, or Long.parseLong throws
        // NumberFormatException.
        long version = Long.parseLong(contextWeakReference.get().getResources().getString(R.string.appVersion));
        return new ConfigVersion(version);
    }

    @Override
    public String getConfig() throws Exception {
        // Decrypts only on the first successful call; later calls return the cached string.
        if (configString == null && contextWeakReference.get() != null) {
            AssetManager assets = contextWeakReference.get().getAssets();
            configString = Encryptor.decryptConfig(assets, getConfigFileName(assets));
        }
        return configString;
    }

    public static String getConfigFileName(AssetManager assets) throws IOException {
        int deviceType = Utils.getDeviceType();
        String fileName = Config.configFiles.get(deviceType);
        String[] files = assets.list("config");
        String defaultFileName = Config.configFiles.get(0);
        // If the file for this device type is not listed under "config", entry 0 is used. For
        // example, a device type whose file is absent resolves to "config/" plus the entry at 0.
        fileName = ArrayUtils.contains(files, fileName) ? fileName : defaultFileName;
        fileName = "config/" + fileName;
        return fileName;
    }

    /**
     * Local source; on equal versions ConfigLoader places it before remote ones.
     */
    public boolean isRemote() {
        return false;
    }

}
