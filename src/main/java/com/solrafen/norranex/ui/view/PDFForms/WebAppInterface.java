package com.solrafen.norranex.ui.view.PDFForms;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.solrafen.norranex.config.controls.PdfFormDataMapping;
import com.solrafen.norranex.interfaces.AsyncHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * The bridge between one page of a PDF form (the script of assets/pdfviewer/index.html, which
 * reaches it as "Android") and the Java side. The page reports its fields and what the user does
 * with them; the Java side keeps the page's field list and calls the page's functions to change
 * them. Calls from the page arrive on the WebView's script thread and reach the listener on the
 * main thread.
 */
@SuppressWarnings("unused")
class WebAppInterface {

    interface WebAppListener {
        void reportError(String message);

        void renderProgress(int total, int loaded);

        void reportFieldChanged(boolean isChanged, PdfField field);

        void newFieldRequest(int x, int y);

        void fieldAdded(PdfField field);

        void requestValue(PdfField field);

        void setCurrentField(PdfField field);

        void reportPdfInfo(PdfInfo info);

        String pathRequested();

        void requestPassword(String callback);

        void onDocumentLoaded();

        void scaleChanged(float min, float scale, float max);

        void pageSizeChanged(int page, float oldWidth, float oldHeight, float newWidth, float newHeight);

        void interactionWithField(boolean begin);

        void stateRestored();
    }

    private final WebView webView;
    private final Map<String, PdfFormDataMapping> mapping;
    private final Map<String, String> values;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<PdfField> fields = new ArrayList<>();
    private WebAppListener webAppListener;

    WebAppInterface(WebView webView, Map<String, PdfFormDataMapping> mapping, Map<String, String> values) {
        this.webView = webView;
        this.mapping = mapping != null ? mapping : new HashMap<String, PdfFormDataMapping>();
        this.values = values != null ? values : new HashMap<String, String>();
        webView.addJavascriptInterface(this, "Android");
    }

    void setWebAppListener(WebAppListener webAppListener) {
        this.webAppListener = webAppListener;
    }

    //region Java to the page

    /**
     * Runs the code in the page, on the main thread.
     */
    void callJavascript(final String code) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(code, null);
            }
        });
    }

    /**
     * Evaluates the expression in the page; the handler gets its value as JSON text (an array as
     * "[...]", a boolean as "true").
     */
    void callForResult(final String expression, final AsyncHandler<String> handler) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(expression, value -> {
                    if (value == null) {
                        handler.onError(new IllegalStateException("No result of " + expression));
                    } else {
                        handler.onSuccess(value);
                    }
                });
            }
        });
    }

    /**
     * Sets the field's value in the page. A value of the form {"value": ..., "subtype": ...,
     * "additionalValues": {...}} also changes the field's subtype or extra values.
     */
    void setFieldValue(PdfField field, String value) {
        applyValue(field, value);
        callJavascript("setFieldValue(" + field.fieldId + ", " + new JsonPrimitive(StringUtils.defaultString(value)) + ");");
    }

    /**
     * Sets both the value and the default value of the field, as a form filled from a data source
     * item starts with.
     */
    void autoFillField(PdfField field, String value) {
        applyValue(field, value);
        field.defaultValue = field.value;
        field.isChanged = false;
        callJavascript("autoFillField(" + field.fieldId + ", " + new JsonPrimitive(StringUtils.defaultString(value)) + ");");
    }

    /**
     * The fields to restore in the page; they replace the known ones.
     */
    void setFields(List<PdfField> restoredFields) {
        synchronized (fields) {
            fields.clear();
            fields.addAll(restoredFields);
        }
    }

    List<PdfField> getFields() {
        synchronized (fields) {
            return new ArrayList<>(fields);
        }
    }

    //endregion

    //region The page to Java

    @JavascriptInterface
    public String getPdfPath() {
        return webAppListener != null ? webAppListener.pathRequested() : "";
    }

    /**
     * The fields of the page once it has read them: a JSON array of fields. Fields of the data
     * mapping that the data source item fills get their values.
     */
    @JavascriptInterface
    public void reportFields(String fieldsJson) {
        List<PdfField> reported = new ArrayList<>();
        for (JsonElement element : new JsonParser().parse(fieldsJson).getAsJsonArray()) {
            PdfField field = PdfField.fromJson(element.getAsJsonObject());
            if (field != null) {
                reported.add(field);
            }
        }
        setFields(reported);
        for (PdfField field : reported) {
            if (field.name != null && values.containsKey(field.name) && !field.isChanged) {
                autoFillField(field, values.get(field.name));
            }
        }
    }

    /**
     * The subtypes that the data mapping gives the page's text fields, as a JSON object of field
     * name to subtype (for example {"due": "date"}).
     */
    @JavascriptInterface
    public String getFieldsSubtypes() {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, PdfFormDataMapping> entry : mapping.entrySet()) {
            FieldType type = entry.getValue().getPdfFieldType();
            if (type != null && StringUtils.isNotEmpty(type.subtype)) {
                result.addProperty(entry.getValue().getInputFieldId(), type.subtype);
            }
        }
        return result.toString();
    }

    @JavascriptInterface
    public void reportFieldChanged(final boolean isChanged, String fieldJson) {
        final PdfField field = updateField(fieldJson);
        if (field == null) {
            return;
        }
        post(listener -> listener.reportFieldChanged(isChanged, field));
    }

    @JavascriptInterface
    public void reportFieldRemoved(int fieldId) {
        synchronized (fields) {
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).fieldId == fieldId) {
                    fields.remove(i);
                    break;
                }
            }
        }
    }

    @JavascriptInterface
    public void fieldAdded(String fieldJson) {
        final PdfField field = updateField(fieldJson);
        if (field != null) {
            post(listener -> listener.fieldAdded(field));
        }
    }

    @JavascriptInterface
    public void requestValue(String fieldJson) {
        final PdfField field = updateField(fieldJson);
        if (field != null) {
            post(listener -> listener.requestValue(field));
        }
    }

    @JavascriptInterface
    public void setCurrentField(String fieldJson) {
        final PdfField field = updateField(fieldJson);
        if (field != null) {
            post(listener -> listener.setCurrentField(field));
        }
    }

    @JavascriptInterface
    public void newFieldRequest(final int x, final int y) {
        post(listener -> listener.newFieldRequest(x, y));
    }

    @JavascriptInterface
    public void reportPdfInfo(String infoJson) {
        final PdfInfo info = PdfInfo.fromJson(infoJson);
        post(listener -> listener.reportPdfInfo(info));
    }

    @JavascriptInterface
    public void requestPassword(final String callback) {
        post(listener -> listener.requestPassword(callback));
    }

    @JavascriptInterface
    public void reportError(final String message) {
        post(listener -> listener.reportError(message));
    }

    @JavascriptInterface
    public void renderProgress(final int total, final int loaded) {
        post(listener -> listener.renderProgress(total, loaded));
    }

    @JavascriptInterface
    public void onDocumentLoaded() {
        post(WebAppListener::onDocumentLoaded);
    }

    @JavascriptInterface
    public void scaleChanged(final float min, final float scale, final float max) {
        post(listener -> listener.scaleChanged(min, scale, max));
    }

    @JavascriptInterface
    public void pageSizeChanged(final int page, final float oldWidth, final float oldHeight, final float newWidth, final float newHeight) {
        post(listener -> listener.pageSizeChanged(page, oldWidth, oldHeight, newWidth, newHeight));
    }

    @JavascriptInterface
    public void interactionWithField(final boolean begin) {
        post(listener -> listener.interactionWithField(begin));
    }

    @JavascriptInterface
    public void stateRestored() {
        post(WebAppListener::stateRestored);
    }

    //endregion

    private interface ListenerCall {
        void call(WebAppListener listener);
    }

    private void post(final ListenerCall call) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webAppListener != null) {
                    call.call(webAppListener);
                }
            }
        });
    }

    /**
     * Copies the page's state of a field into the known field of the same id, which the viewer's
     * actions keep working on; a field not known yet is added. Null for unreadable JSON.
     */
    private PdfField updateField(String fieldJson) {
        PdfField reported = PdfField.fromJson(fieldJson);
        if (reported == null) {
            return null;
        }
        synchronized (fields) {
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).fieldId == reported.fieldId) {
                    PdfField known = fields.get(i);
                    known.set(reported);
                    return known;
                }
            }
            fields.add(reported);
        }
        return reported;
    }

    private void applyValue(PdfField field, String value) {
        String fieldValue = value;
        if (value != null && value.trim().startsWith("{")) {
            try {
                JsonObject object = new JsonParser().parse(value).getAsJsonObject();
                if (object.has("value")) {
                    fieldValue = object.get("value").getAsString();
                }
                if (object.has("subtype")) {
                    field.itemType = FieldType.fromString(field.itemType.value, object.get("subtype").getAsString());
                }
                if (object.has("additionalValues")) {
                    field.additionalValues = new HashMap<>();
                    for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("additionalValues").entrySet()) {
                        field.additionalValues.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                Timber.d(e, "Value is not a field object: %s", value);
            }
        }
        field.value = fieldValue;
        field.isChanged = !StringUtils.equals(fieldValue, field.defaultValue);
    }
}
