/*
 * Holds a PDF's permission flags as reported in JSON, treating every missing flag as allowed and a
 * missing raw value as -1. isAnythingRestricted reduces the flags to the single answer that
 * PreloadJsInterface returns to the viewer script.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PdfPermissions {
    /**
     * -1 when the JSON carries no raw value.
     */
    public int rawPermissions = -1;
    public boolean allowPrint = true;
    public boolean allowModify = true;
    public boolean allowExtractContent = true;
    public boolean allowModifyTextAnnotations = true;
    public boolean allowCreateFormFields = true;
    public boolean allowFillFormFields = true;

    public static PdfPermissions fromJson(String stringPermission) {
        PdfPermissions res = new PdfPermissions();
        JsonObject jsonObject = new JsonParser().parse(stringPermission).getAsJsonObject();
        res.rawPermissions = jsonObject.has("rawPermissions") ? jsonObject.get("rawPermissions").getAsInt() : -1;
        // An absent key counts as true; only an explicit false denies the permission.
        res.allowPrint = !jsonObject.has("allowPrint") || jsonObject.get("allowPrint").getAsBoolean();
        res.allowModify = !jsonObject.has("allowModify") || jsonObject.get("allowModify").getAsBoolean();
        res.allowExtractContent = !jsonObject.has("allowExtractContent") || jsonObject.get("allowExtractContent").getAsBoolean();
        res.allowModifyTextAnnotations = !jsonObject.has("allowModifyTextAnnotations") || jsonObject.get("allowModifyTextAnnotations").getAsBoolean();
        res.allowCreateFormFields = !jsonObject.has("allowCreateFormFields") || jsonObject.get("allowCreateFormFields").getAsBoolean();
        res.allowFillFormFields = !jsonObject.has("allowFillFormFields") || jsonObject.get("allowFillFormFields").getAsBoolean();
        return res;
    }

    public boolean isAnythingRestricted() {
        // allowPrint is not checked, so a document that only forbids printing counts as
        // unrestricted, while one that only forbids modifying returns true.
        return !(allowCreateFormFields && allowFillFormFields && allowModify && allowModifyTextAnnotations && allowExtractContent);
    }
}
