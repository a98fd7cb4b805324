/*
 * Parses the document info JSON from the viewer script into a page count and a PdfPermissions.
 * Missing keys fall back to all permissions granted and zero pages.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PdfInfo {
    public int pagesCount;
    public PdfPermissions permissions;

    public static PdfInfo fromJson(String stringInfo) {
        PdfInfo res = new PdfInfo();
        // The input must be a JSON object; any other JSON value makes getAsJsonObject throw.
        JsonObject jsonObject = new JsonParser().parse(stringInfo).getAsJsonObject();
        if (jsonObject.has("permissions")) {
            // The nested object is turned back into text because PdfPermissions.fromJson takes a
            // string.
            res.permissions = PdfPermissions.fromJson(jsonObject.get("permissions").toString());
        } else {
            res.permissions = new PdfPermissions();
        }
        if (jsonObject.has("numPages")) {
            res.pagesCount = jsonObject.get("numPages").getAsInt();
        } else {
            res.pagesCount = 0;
        }
        return res;
    }
}
