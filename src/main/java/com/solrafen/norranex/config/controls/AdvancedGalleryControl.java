/*
 * Parses gallery settings on top of the base advanced-control fields: a required mode, an optional
 * column count and cell width, and a show-detail-on-scroll flag.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

public class AdvancedGalleryControl extends AdvancedControlBase {
    private int galleryMode = 0;
    private int columnsCount = 0;

    public AdvancedGalleryControl() {
    }

    public AdvancedGalleryControl(Control ctrl) {
        super(ctrl);
    }


    @Override
    public void fromJson(final JsonObject ctrlObj, Config config, Gson gson) {
        super.fromJson(ctrlObj, config, gson);

        // galleryMode has no presence check, so a missing key makes get return null and the call
        // throws NullPointerException.
        galleryMode = ctrlObj.get("galleryMode").getAsInt();

        // columnsCount stays 0 when the key is absent.
        JsonElement columnCountCtrlObj = ctrlObj.get("columnsCount");
        if (columnCountCtrlObj != null)
            columnsCount = columnCountCtrlObj.getAsInt();

        JsonElement listCellViewEl = ctrlObj.get("listCellView");
        // An absent or JSON-null listCellView is skipped, and within it only cellWidth is read.
        if (listCellViewEl != null && !listCellViewEl.isJsonNull()) {
            JsonObject cellViewObj = listCellViewEl.getAsJsonObject();
            if (cellViewObj.get("cellWidth") != null)
                setCellViewWidth(cellViewObj.get("cellWidth").getAsInt());
        }
        JsonElement showDetailOnScrollEl = ctrlObj.get("showDetailOnScroll");
        // The flag is true only when the value's string form is exactly "1". A JSON number 1 gives
        // "1" and counts, while "true" or 1.0 does not.
        if (showDetailOnScrollEl != null)
            setShowDetailOnScroll("1".equals(showDetailOnScrollEl.getAsString()));
    }

    public int getGalleryMode() {
        return galleryMode;
    }

    public int getColumnsCount() {
        return columnsCount;
    }
}
