/*
 * Shows one page of a PDF form in a WebView whose page script draws the page and holds its fields,
 * and turns Java calls into JavaScript calls on that script. load() adds the page number to the
 * document URL. The page only counts as ready once the WebViewClient has reported the load
 * finished and the script has reported the document loaded. Restore, reset and clear calls made
 * before then wait in a queue, while the other field calls go to the interface at once. Script
 * events pass through an inner listener that tracks scale and field interaction and forwards most
 * events to the listener given to setWebAppListener; page state and scale changes are also
 * reported to an optional PageListener.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.controls.PdfFormDataMapping;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetItemValueAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Implements FieldValueListener so that SetItemValueAction can push a value into this page through
 * setFieldValue.
 */
class PdfPageView implements SetItemValueAction.FieldValueListener {

    /**
     * The order of the constants matters: canEvaluateJS and the attach listener compare ordinals,
     * so LOADED and every constant after it count as ready.
     */
    public enum PageState {
        NOT_LOADED, LOADING_STARTED, LOADED, STATE_RESTORING_STARTED, STATE_RESTORED
    }

    private PdfWebView pdfView;
    private View pageView;
    private View loadingOverlay;

    private int pageNumber;
    private String docUrl;

    private PageState pageState = PageState.NOT_LOADED;
    private PageListener pageListener;
    /**
     * Work deferred until onPageLoaded, which runs the entries in list order and then empties the
     * list.
     */
    private List<Runnable> afterPageLoaded = new ArrayList<>();

    /**
     * The scale fields keep 1 until the script first calls scaleChanged.
     */
    private float pageScale = 1.f;
    private float minScale = 1.f;
    private float maxScale = 1.f;

    private float pixelDensity;

    private WebAppInterface.WebAppListener globalListener;
    private WebAppInterface jsInterface;
    private final Map<String, String> values;
    private final Map<String, PdfFormDataMapping> mapping;

    /**
     * Only restoreState sets this, to true when it was given a non-empty collection; nothing in
     * this class resets it.
     */
    private boolean needRestoreState = false;
    /**
     * Set by onPageFinished and never cleared here, so a later load() does not turn it back to
     * false.
     */
    private boolean documentContentLoaded = false;
    private boolean isInteractedWithField = false;

    /**
     * init runs last because WebAppInterface needs the mapping and values maps, so every view and
     * the interface exist once construction returns.
     */
    public PdfPageView(ViewGroup parent, String docUrl, int pageNumber, Map<String, PdfFormDataMapping> mapping, Map<String, String> values) {
        this.values = values;
        this.mapping = mapping;
        this.docUrl = docUrl;
        this.pageNumber = pageNumber;
        init(parent);
    }

    /**
     * Unlike restoreState, reset and clear, this call is not queued; it goes straight to the
     * interface whatever the page state.
     */
    public void autoFillField(PdfField field, String value) {
        Timber.d("Page " + pageNumber + ". Set value and default for field " + field.fieldId + " = " + value);
        jsInterface.autoFillField(field, value);
    }

    @Override
    public void setFieldValue(PdfField field, String value) {
        Timber.d("Page " + pageNumber + ". Set value for field " + field.fieldId + " = " + value);
        jsInterface.setFieldValue(field, value);
    }

    public void updateFieldSubtype(PdfField field) {
        Timber.d("Page " + pageNumber + ". Set subtype for field " + field.fieldId + " = " + field.itemType.subtype);
        // The subtype is wrapped in single quotes, but the field id is put in the script text
        // unquoted.
        jsInterface.callJavascript("setFieldSubtype(" + field.fieldId + ", '" + field.itemType.subtype + "');");
    }

    public void addUserField(FieldType fieldType, String value) {
        // value is pasted into the script as raw JavaScript, so it must be a valid expression; for
        // example a value of [1,2] builds addUserField('t', [1,2]); for a type value of t.
        jsInterface.callJavascript("addUserField('" + fieldType.value + "', " + value + ");");
    }

    public void addMultipleUserFields(FieldType fieldType, String value) {
        jsInterface.callJavascript("addMultipleUserFields('" + fieldType.value + "', " + value + ");");
    }

    public void setFieldOptions(PdfField field, String options) {
        // options is also pasted in raw, so the caller supplies JSON or other literal text.
        String jsCommand = "setFieldOptions(" + field.fieldId + ", " + options + ");";
        jsInterface.callJavascript(jsCommand);
    }

    public void setSelected(PdfField field, boolean multipleChoice) {
        jsInterface.callJavascript("setSelected(" + field.fieldId + ", " + multipleChoice + ");");
    }

    public void clearField(PdfField field) {
        jsInterface.callJavascript("clearField(" + field.fieldId + ");");
    }

    public void getRadioGroups(AsyncHandler<String> asyncHandler) {
        // The script's return value reaches asyncHandler later, not in this call.
        jsInterface.callForResult("getRadioGroups()", asyncHandler);
    }

    public void removeField(PdfField field) {
        jsInterface.callJavascript("removeField(" + field.fieldId + ");");
    }

    public void setMultiline(PdfField field, boolean state) {
        jsInterface.callJavascript("setMultiline(" + field.fieldId + ", " + state + ");");
    }

    public void setFontSize(PdfField field, int fontSize) {
        jsInterface.callJavascript("setFontSize(" + field.fieldId + ", " + fontSize + ");");
    }

    public void load() {
        // Posted so the work runs on the view's UI thread after pending messages. A docUrl without
        // a query gains ?page=3 for page 3, and one that has a query gains &page=3. The overlay
        // and LOADING_STARTED are set before loadUrl so listeners see loading begin first.
        pdfView.post(new Runnable() {
            @Override
            public void run() {
                Uri.Builder uriBuilder = Uri.parse(docUrl).buildUpon();
                uriBuilder.appendQueryParameter("page", String.valueOf(pageNumber));
                loadingOverlay.setVisibility(View.VISIBLE);
                setPageState(PageState.LOADING_STARTED);
                pdfView.loadUrl(uriBuilder.build().toString());
            }
        });
    }

    public void setWebAppListener(WebAppInterface.WebAppListener listener) {
        globalListener = listener;
    }

    public void restoreState(Collection<PdfField> fields) {
        // Copied so later changes to the caller's collection don't change what gets restored.
        final List<PdfField> fieldsList = new ArrayList<>(fields);
        needRestoreState = !fields.isEmpty();
        Runnable code = new Runnable() {
            @Override
            public void run() {
                jsInterface.setFields(fieldsList);
                // The field array is serialized to JSON and then wrapped as a JSON string, so the
                // script receives a quoted string: an array text [{"a":1}] is passed as
                // "[{\"a\":1}]".
                String stateString = new JsonPrimitive(getStateStringForRestore(fieldsList)).toString();
                jsInterface.callJavascript("restoreState(" + stateString + ");");
            }
        };
        if (canEvaluateJS()) {
            code.run();
        } else {
            // Put at the front of the queue so the restore runs before any reset or clear queued
            // earlier; the script confirms through stateRestored, which sets STATE_RESTORED.
            afterPageLoaded.add(0, code);
        }
    }

    public View getPageView() {
        return pageView;
    }

    public WebView getPdfView() {
        return pdfView;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public WebAppInterface getJsInterface() {
        return jsInterface;
    }

    public PageState getPageState() {
        return pageState;
    }

    private void setPageState(PageState pageState) {
        // The field is written before the listener call so that getPageState inside the callback
        // returns the new state.
        this.pageState = pageState;
        if (pageListener != null) {
            pageListener.pageStateChanged(this);
        }
    }

    public void zoomIn() {
        jsInterface.callJavascript("zoomIn();");
    }

    public void zoomOut() {
        jsInterface.callJavascript("zoomOut();");
    }

    public List<PdfField> getFields() {
        return jsInterface.getFields();
    }

    public void destroy() {
        ((ViewGroup) pageView).removeAllViews();
        pdfView.removeAllViews();
        pdfView.stopLoading();
        pdfView.clearFormData();
        pdfView.clearHistory();
        pdfView.destroy();
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public float getPageScale() {
        return pageScale;
    }

    public float getMinScale() {
        return minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void reset() {
        Runnable code = new Runnable() {
            @Override
            public void run() {
                jsInterface.callJavascript("resetFields();");
            }
        };
        if (canEvaluateJS()) {
            code.run();
        } else {
            // Appended to the queue, after a restore that is waiting, so it runs in call order
            // with other deferred work.
            afterPageLoaded.add(code);
        }
    }

    public void clear() {
        Runnable code = new Runnable() {
            @Override
            public void run() {
                jsInterface.callJavascript("clearFields();");
            }
        };
        if (canEvaluateJS()) {
            code.run();
        } else {
            afterPageLoaded.add(code);
        }
    }

    public boolean isNeedRestoreState() {
        return needRestoreState;
    }

    public interface PageListener {
        void pageStateChanged(PdfPageView pdfPageView);

        void pageScaleChanged(PdfPageView pdfPageView);
    }

    /**
     * Finishing the HTML load only sets the content flag here; LOADED comes later from the
     * script's onDocumentLoaded.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Timber.d("onPageStarted");
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Timber.d("onPageFinished");
            documentContentLoaded = true;
            super.onPageFinished(view, url);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Timber.d("onRenderProcessGone");
            // Returning false keeps the WebView's default handling of a lost render process, which
            // ends the app process.
            return false;
        }
    }

    /**
     * Forwards to globalListener without a null check, so setWebAppListener must be called before
     * the script starts sending events.
     */
    private class PageWebAppListener implements WebAppInterface.WebAppListener {
        @Override
        public void reportError(String message) {
            globalListener.reportError(message);
        }

        @Override
        public void renderProgress(int total, int loaded) {
        }

        @Override
        public void reportFieldChanged(boolean isChanged, PdfField formField) {
            // Only real changes are forwarded; reports with isChanged false are dropped.
            if (isChanged) {
                globalListener.reportFieldChanged(isChanged, formField);
            }
        }

        @Override
        public void newFieldRequest(int x, int y) {
            globalListener.newFieldRequest(x, y);
        }

        @Override
        public void fieldAdded(PdfField field) {
            globalListener.fieldAdded(field);
        }

        @Override
        public void requestValue(PdfField field) {
            globalListener.requestValue(field);
        }

        @Override
        public void setCurrentField(PdfField field) {
            globalListener.setCurrentField(field);
        }

        @Override
        public void reportPdfInfo(PdfInfo info) {
            // nothing
        }

        @Override
        public String pathRequested() {
            return globalListener.pathRequested();
        }

        @Override
        public void requestPassword(String name) {
            // nothing
        }

        @Override
        public void onDocumentLoaded() {
            onPageLoaded();
        }

        @Override
        public void scaleChanged(float min, float scale, float max) {
            pageScale = scale;
            minScale = min;
            maxScale = max;
            if (pageListener != null) {
                pageListener.pageScaleChanged(PdfPageView.this);
            }
            // The horizontal scrollbar is enabled only when the scale differs from the minimum by
            // more than 0.01: min 1.0 with scale 1.005 disables it, scale 1.5 enables it.
            pdfView.setHorizontalScrollBarEnabled(Math.abs(scale - min) > 0.01);
            pdfView.requestLayout();
        }

        @Override
        public void pageSizeChanged(int pageNum, float oldWidth, float oldHeight, final float newWidth, final float newHeight) {
        }

        @Override
        public void interactionWithField(boolean begin) {
            // While the user works with a field, the WebView stops acting as a scroll container;
            // the tag stored under key -1 exposes the same flag to code holding the view.
            isInteractedWithField = begin;
            pdfView.setTag(-1, begin);
            pdfView.setScrollContainer(!begin);
        }

        @Override
        public void stateRestored() {
            setPageState(PageState.STATE_RESTORED);
        }
    }

    private void init(final ViewGroup parent) {
        // The page layout is inflated without attaching it to parent, and the WebView and overlay
        // are looked up from it.
        pageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_view_pager_item, parent, false);
        pdfView = pageView.findViewById(R.id.webView_pdf_content);
        loadingOverlay = pageView.findViewById(R.id.progressOverlay);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //noinspection ConstantConditions
            PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
            if (webViewPackage != null) {
                Timber.d("WebView version: " + webViewPackage.versionName);
            }
        }

        WebSettings webSettings = pdfView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // JavaScript must be on: the page script does the rendering and field handling, and every
        // call in this class goes through it.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Pages loaded from file URLs may read other file URLs, but universal access from file
            // URLs stays off.
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Remote debugging of the page is switched on only when the app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (parent.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        pdfView.setWebChromeClient(new WebChromeClient());

        pdfView.setWebViewClient(new CustomWebViewClient());
        pdfView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        jsInterface = new WebAppInterface(pdfView, mapping, values);
        jsInterface.setWebAppListener(new PageWebAppListener());
        // Both views draw in software layers.
        pageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        pdfView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        pageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Rendering resumes on attach and pauses on detach, but only once the script is
                // ready to take calls.
                if (canEvaluateJS()) {
                    jsInterface.callJavascript("resumeRender();");
                }
                // If the HTML finished loading but the state never reached LOADED, the script is
                // asked whether the page is loaded, and loading completes only when it answers the
                // text "true".
                if (documentContentLoaded && pageState.compareTo(PageState.LOADED) < 0) {
                    jsInterface.callForResult("isPageLoaded()", new AsyncHandler<String>() {
                        @Override
                        public void onSuccess(String result) {
                            if (Boolean.parseBoolean(result)) {
                                onPageLoaded();
                            }
                        }

                        @Override
                        public void onError(Exception error) {
                            // no-op
                        }
                    });
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (canEvaluateJS()) {
                    jsInterface.callJavascript("pauseRender();");
                }
            }
        });

        pixelDensity = pageView.getContext().getResources().getDisplayMetrics().density;
    }

    private boolean canEvaluateJS() {
        // Both conditions are needed: the HTML has finished loading and the script has reported
        // the document loaded.
        return documentContentLoaded && pageState.compareTo(PageState.LOADED) >= 0;
    }

    private String getStateStringForRestore(List<PdfField> fields) {
        // A null list gives an empty string rather than an empty JSON array.
        if (fields == null) {
            return "";
        }
        final JsonArray jsonArray = new JsonArray();
        for (PdfField field : fields) {
            jsonArray.add(field.toJson(true));
        }
        return jsonArray.toString();
    }

    public void setSelected() {
        pdfView.fixJBWebViewVisibility();
    }

    private void onPageLoaded() {
        Timber.d("Page loaded:" + pageNumber);
        // Listeners are told LOADED before the queued work runs.
        setPageState(PageState.LOADED);
        // Each entry is removed after it runs, so if onPageLoaded runs again, through both
        // onDocumentLoaded and the isPageLoaded check, no deferred work runs twice.
        for (Iterator<Runnable> it = afterPageLoaded.iterator(); it.hasNext(); ) {
            it.next().run();
            it.remove();
        }
        // The relayout and the hiding of the overlay are posted so they happen on the UI thread
        // after the current message.
        pageView.post(new Runnable() {
            @Override
            public void run() {
                pageView.requestLayout();
            }
        });
        loadingOverlay.post(new Runnable() {
            @Override
            public void run() {
                loadingOverlay.setVisibility(View.GONE);
            }
        });
    }
}
