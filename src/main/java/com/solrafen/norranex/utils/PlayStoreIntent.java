package com.solrafen.norranex.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page of an app.
 */
public class PlayStoreIntent {

    public static Intent create(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }
}
