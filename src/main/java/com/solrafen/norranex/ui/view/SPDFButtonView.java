/*
 * Shows a custom PDF button whose icon depends on whether the PDF is already in the download
 * cache; refresh picks the loaded or not-loaded image path and re-applies the value so the icon
 * updates.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;

import com.solrafen.norranex.config.controls.PDFButton;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.values.SPdfButtonValue;

import org.apache.commons.lang3.StringUtils;

public class SPDFButtonView extends SCustomButtonView<SPdfButtonValue, PDFButton> implements Refreshable{

    public SPDFButtonView(Context context, PDFButton config) {
        super(context, config);
    }

    /**
     * Needs a value to be set; it checks whether the cached file for the PDF URL, built with the
     * "pdf" extension and the argument 2, exists.
     */
    public boolean isLoaded() {
        return InternalStorageProvider.getInstance().getAppStorage().downloads()
                .newCachedFile(getValue().getPdfUrl(), "pdf", 2).exists();
    }

    @Override
    public void setValue(SPdfButtonValue value) {
        super.setValue(value);
    }

    @Override
    public void refresh() {
        // The loaded image is used only when it is non-blank and the file is cached; otherwise the
        // not-loaded image is shown.
        if (StringUtils.isNotBlank(getValue().getLoadedImageUrl()) && isLoaded()) {
            getValue().setPath(getValue().getLoadedImageUrl());
        } else {
            getValue().setPath(getValue().getNotLoadedImageUrl());
        }
        setValue(getValue());
    }
}
