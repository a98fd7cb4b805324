/*
 * Turns Base64 text, from an asset or a string, back into UTF-8 text. decryptConfig lets failures
 * propagate, while decryptToString logs them and returns null.
 */
package com.solrafen.norranex.utils;

import android.content.res.AssetManager;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * Decodes the app's encoded texts: Base64 (standard alphabet, line breaks allowed) of UTF-8 text.
 */
public class Encryptor {

    /**
     * Reads a config asset, e.g. "config/control.bin", whose content is the Base64 of the config
     * JSON.
     */
    public static String decryptConfig(AssetManager assets, String fileName) throws IOException {
        // try-with-resources closes the asset stream even when decoding throws.
        try (InputStream stream = assets.open(fileName)) {
            // Bad Base64 here is not caught; it reaches the caller as the IllegalArgumentException
            // that Base64.decode throws.
            byte[] decoded = Base64.decode(IOUtils.toString(stream, StandardCharsets.UTF_8), Base64.DEFAULT);
            return new String(decoded, StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns null when the value is not Base64.
     */
    public static String decryptToString(String value) {
        try {
            return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            Timber.e(e);
            return null;
        }
    }
}
