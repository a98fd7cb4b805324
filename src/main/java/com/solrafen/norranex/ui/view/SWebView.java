/*
 * Shows web content for one control in a WebView, layered in a frame with a message text and a
 * centred progress spinner, and fills it from the SWebViewValue passed to setValue. setValue takes
 * one of three routes: it shows an unzipped HTML bundle from the download cache, it downloads and
 * unzips that bundle first, or it calls startBrowser, which installs clients, attaches the JsApi
 * bridge and loads a URL or inline HTML. Downloads started by the page and bundle fetches run as
 * RxJava Singles on an io thread and deliver their results on the main thread. All of them share
 * one CompositeDisposable, which onDestroyView clears. Back presses, pause and resume, and
 * activity results are passed on to the WebView or to the bridge.
 */
package com.solrafen.norranex.ui.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.api.JsApi;
import com.solrafen.norranex.asynctask.FileLoader;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.interfaces.ActivityLifecycleListener;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.network.HttpClientFactory;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SWebViewValue;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Acts as a form view whose host drives it through the lifecycle, back-button and activity-result
 * callbacks below; none of them does anything until setValue has supplied a value.
 */
public class SWebView extends FrameLayout implements ActivityLifecycleListener, ViewLifecycleListener, BackButtonListener, SView<SWebViewValue>,
        WaitActivityResult {

    /**
     * Keeps the download and bundle subscriptions so onDestroyView can dispose of them together;
     * clear, unlike dispose, leaves the container usable for later subscriptions.
     */
    private final CompositeDisposable compositeSubscription = new CompositeDisposable();

    private final WebView webView;
    private final TextView emptyText;
    private final LinearLayout progressLayout;
    private final ProgressBar progressBar;
    private final TextView progressLabel;
    /**
     * Replaced on each startBrowser run that gets past the offline PDF branch, and null before
     * that, which is why onPause and onActivityResult check it.
     */
    private JsApi jsApi;
    private SWebViewValue value;
    private String controlId;
    /**
     * When true, the next setValue only stores the value and resets the flag, without reloading
     * any content.
     */
    private boolean isJsApiResume;

    /**
     * Builds three overlapping children: the WebView and the message text fill the frame, and the
     * progress column is added last so it draws on top, centred. Only the WebView starts out
     * visible, and the control supplies the initial id.
     */
    @SuppressWarnings("deprecation")
    public SWebView(Context context, Control control) {
        super(context);

        webView = new SWebView.CustomWebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        emptyText = new TextView(context);
        emptyText.setVisibility(GONE);
        addView(emptyText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressLayout = new LinearLayout(context);
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.small_padding_size);
        progressLayout.setVisibility(GONE);

        progressBar = new ProgressBar(context);
        progressLabel = new TextView(context);
        progressLabel.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressLayout.addView(progressBar, layoutParams);
        // A fresh params object, so the label does not share the progress bar's params instance.
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressLayout.addView(progressLabel, layoutParams);
        addView(progressLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        this.controlId = control.getControlId();
    }

    /**
     * Pauses the page and, once a bridge exists, unregisters its listeners.
     */
    @Override
    public void onPause() {
        webView.onPause();
        if (jsApi != null) {
            jsApi.unregisterListeners();
        }
    }

    @Override
    public void onResume() {
        webView.onResume();
    }

    /**
     * WebView configured for zoomable, wide-viewport pages with JavaScript and DOM storage, whose
     * touch handling keeps scrolling parents from taking gestures while the page content is taller
     * than the view.
     */
    public static class CustomWebView extends WebView {

        public CustomWebView(Context context) {
            super(context);
            init();
        }

        @SuppressLint("ClickableViewAccessibility")
        private void init() {
            WebSettings settings = getSettings();
            settings.setSupportZoom(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setBuiltInZoomControls(true);
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setBlockNetworkLoads(false);
            settings.setBlockNetworkImage(false);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccessFromFileURLs(false);
            // Lets secure pages load insecure subresources instead of blocking them.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            // Default clients keep link navigation inside this view; startBrowser replaces the
            // chrome client, and replaces the view client unless a new web tab is requested.
            setWebChromeClient(new WebChromeClient());
            getSettings().setPluginState(WebSettings.PluginState.ON);
            setWebViewClient(new WebViewClient());
            // Returns false so the WebView still handles each event itself after
            // ViewUtils.processInnerScroll has seen it.
            setOnTouchListener((v, event) -> {
                ViewUtils.processInnerScroll(this, event);
                return false;
            });

            WebView.setWebContentsDebuggingEnabled(true);

            setPadding(0, 0, 0, 0);
            // Starts at 100 percent scale; with wide viewport and overview mode on, the user can
            // still zoom.
            setInitialScale(100);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {

            // keep the touch events while the content can still be scrolled
            if (checkIsScrollNeeded()) {
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }

            return super.onInterceptTouchEvent(ev);
        }

        /**
         * For example, with zero padding, a view 800 high and content 1200 high gives 800 < 1200,
         * so scrolling is needed.
         */
        private boolean checkIsScrollNeeded() {
            int maxHeight = getPaddingBottom() + getPaddingTop() + getContentHeight();
            return getHeight() < maxHeight;
        }
    }

    public void showHtmlBundle(File resultFile) {
        String urlUser = URLEncoder.encode(Utils.getUserInfoInJSON());

        value.setUrl(Uri.fromFile(resultFile).toString() + "/" + value.getIndexPath() + "?user=" + urlUser);

        startBrowser();
    }

    /**
     * Only a PDF viewer while offline takes the early branch, which shows a cached-file prompt and
     * returns before progress, clients or the bridge are set up. A non-PDF value only logs the
     * user agent, and any value that gets past that point goes on to full setup and loading.
     */
    private void startBrowser() {
        WebSettings settings = webView.getSettings();
        if (!value.isPDFViewer()) {
            Timber.d(settings.getUserAgentString());
        } else if (!Utils.isConnected()) {
            // Looks up the cache file for this PDF URL in the downloads area; offline, only an
            // existing copy can be shown.
            final File resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads().
                    newCachedFile(value.getUrl(), "pdf", 2);
            if (resultFile.exists()) {
                String message = "<HTML><BODY><h3>Tap to open file.</h3></BODY></HTML>";
                webView.loadData(message, "text/html", "utf-8");
                // Replaces the inner-scroll listener from CustomWebView, and returning true
                // consumes every touch. On finger lift it opens the cached PDF in an external
                // viewer through a file-provider URI with a permission grant.
                webView.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Context context = v.getContext();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri fileUri = FileUtils.convertUriForFileProvider(context, resultFile);
                            intent.setDataAndType(fileUri, "application/pdf");
                            FileUtils.grantUriPermissionForFileProvider(context, fileUri, intent);
                            context.startActivity(intent);
                        }
                        return true;
                    }
                });
            } else {
                String message = "<HTML><BODY><h3>File not found.</h3></BODY></HTML>";
                webView.loadData(message, "text/html", "utf-8");
            }
            return;
        }

        // The spinner covers the page until the chrome client reports progress 100.
        showProgress(Utils.getLocalString("loadingLabel"));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Any exception from hideProgress is swallowed, so a late progress callback cannot
                // crash the page load.
                if (newProgress == 100) {
                    try {
                        hideProgress();
                    } catch (Exception e) {
                        //skip error
                    }
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (callback != null) {
                    callback.invoke(origin, hasLocationPermissions(), true);
                }
            }

            private boolean hasLocationPermissions() {
                PackageManager pm = getContext().getPackageManager();
                String packageName = getContext().getPackageName();
                return pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED
                        || pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED;
            }
        });

        // The bridge gets a work folder keyed on the value's source and is exposed to page scripts
        // as the NorranexDroid object; onActivityResult matches that same name.
        jsApi = new JsApi(getContext(), webView, getWorkFolder());

        webView.addJavascriptInterface(jsApi, "NorranexDroid");
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength)
                -> onDownloadDocument(url, userAgent, contentDisposition, mimetype, contentLength));

        // For a new web tab the view client stays as it was, either the default from CustomWebView
        // or the one installed by an earlier startBrowser call.
        if (!value.isNewWebTab()) {
            webView.setWebViewClient(new WebViewClient() {
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Timber.v("Started loading url: " + url);
                }

                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Timber.v("Finished loading url: " + url);

                    // If a PDF viewer page finishes with zero content height and a non-empty URL,
                    // the page is reloaded; this repeats on each finished load while the height
                    // stays zero.
                    if (view.getContentHeight() == 0 &&
                            value != null &&
                            value.isPDFViewer() && !value.getUrl().isEmpty()) {
                        webView.reload();
                    }
                }

                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A mailto link becomes a send intent with recipient, subject, body and cc,
                    // the current page is reloaded, and the link is reported as handled.
                    if (MailTo.isMailTo(url)) {
                        Activity context = (Activity) getContext();
                        if (context != null) {
                            MailTo mailTo = MailTo.parse(url);
                            Intent intent = newEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                            context.startActivity(intent);
                            view.reload();
                            return true;
                        } else {
                            return false;
                        }
                    }

                    // Swallows intent: links that mention market; every other URL returns false
                    // and loads in this WebView.
                    return url.startsWith("intent:") && url.contains("market");
                }

                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Timber.e("Error: " + errorCode + ", " + description + ", " + failingUrl);
                }

                // Tells the user about the certificate problem with a long toast.
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    Toast.makeText(view.getContext(), "Can't load page. Invalid certificate", Toast.LENGTH_LONG).show();
                }
            });
        }

        // A URL wins over inline HTML; when both are blank, nothing is loaded.
        if (StringUtils.isNotBlank(value.getUrl())) {
            openUrl(value.getUrl(), value.isPDFViewer());
        } else if (StringUtils.isNotBlank(value.getHtml())) {
            Timber.d("HTML: " + value.getHtml());
            // Restores CDATA markers, e.g. "#CDATAOPEN x #CDATACLOSE" becomes "<![CDATA[ x ]]>".
            // The asset base URL makes relative references resolve against app assets.
            webView.loadDataWithBaseURL("file:///android_asset/",
                    value.getHtml().replace("#CDATAOPEN", "<![CDATA[").replace("#CDATACLOSE", "]]>"),
                    "text/html", "utf-8", "");
        }
    }

    private void openUrl(String urlString, boolean isPDF) {
        Uri url;
        if (isPDF) {
            Timber.d("PDF: %s", urlString);
            url = Uri.parse("https://docs.google.com/gview?embedded=true&url="
                    + Uri.parse(urlString).buildUpon().scheme("https").build().toString());
        } else {
            Timber.d("URL: %s", urlString);
            url = Uri.parse(urlString);
            if (StringUtils.isEmpty(url.getScheme())) {
                url = Uri.parse("http://" + urlString);
            }
        }

        String urlForLoad = url.toString();
        Timber.v("Load url: %s", urlForLoad);
        webView.loadUrl(urlForLoad);
    }

    /**
     * Picks a cache key in this order: the zip URL when the code source is "Zip file", otherwise
     * the URL, otherwise the HTML text. Because zip bundles key on the zip URL, the folder stays
     * the same even after showHtmlBundle rewrites the URL. With no source it logs and returns
     * null; otherwise it creates the key + "_jsapi" folder if it is missing.
     */
    private File getWorkFolder() {
        String sourceUrl;
        if ("Zip file".equals(value.getCodeSource())) {
            sourceUrl = value.getZipFileUrl();
        } else if (StringUtils.isNotBlank(value.getUrl())) {
            sourceUrl = value.getUrl();
        } else if (StringUtils.isNotBlank(value.getHtml())) {
            sourceUrl = value.getHtml();
        } else {
            sourceUrl = null;
        }

        if (sourceUrl == null) {
            Timber.e("SWebViewValue does not contain a link to resource");
            return null;
        }

        File folder = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(sourceUrl + "_jsapi");
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Adds only the non-null parts: the address as a one-element array, the body converted from
     * HTML to styled text, and the subject and cc as given.
     */
    private Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (address != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }

        intent.setType("text/html");
        return intent;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SWebViewValue getValue() {
        return value;
    }

    @Override
    public void setValue(SWebViewValue value) {
        this.value = value;
        if (isJsApiResume) {
            isJsApiResume = false;
            return;
        }
        if ("Zip file".equals(value.getCodeSource())) {
            // if the file was loaded before, just shows it
            final File resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads()
                    .newCachedFile(value.getZipFileUrl());

            if (resultFile != null && resultFile.exists()) {
                showHtmlBundle(resultFile);
            } else if (Utils.isConnected()) {
                loadHtmlBundle(value.getZipFileUrl());
            } else {
                showMessage("Can't download HTML bundle.\n No Internet connection");
            }
        } else {
            startBrowser();
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) { setEnabled(enabled); }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {}

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Handles only results addressed to the bridge's name, and only after a bridge exists. The
        // request code comes from the bundle's extras and reads 0 when absent.
        if (jsApi == null || !"NorranexDroid".equals(bundle.getControlId())) {
            return false;
        }
        return jsApi.onActivityResult(bundle.getBundle().getInt("requestCode"), bundle.getResultCode(), bundle.getData());
    }

    @Override
    public boolean onBackButtonPressed() {
        boolean canGoBack = webView.canGoBack();
        if (canGoBack) {
            webView.goBack();
        }
        return canGoBack;
    }

    @Override
    public void onDestroyView() {
        // Disposes of pending downloads so their main-thread callbacks no longer touch this view's
        // children.
        compositeSubscription.clear();
    }

    /**
     * Opens the file with a MIME type from FileUtils and a file-provider URI with a permission
     * grant. The chooser is shown only if some app resolves the intent; otherwise the error is
     * logged and toasted.
     */
    protected void openDocument(File file) {
        final Context context = getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType = FileUtils.getMimeType(context, file);
        Uri fileUri = FileUtils.convertUriForFileProvider(context, file);
        intent.setDataAndType(fileUri, mimeType);
        FileUtils.grantUriPermissionForFileProvider(context, fileUri, intent);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(intent, ""));
        } else {
            String errorDescription = "No applications to open file found on device";
            Timber.e(errorDescription);
            showToast(errorDescription);
        }
    }

    private void showToast(String error) {
        Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
    }

    /**
     * The WebView goes INVISIBLE rather than GONE, so it keeps its size while the spinner shows. A
     * blank text such as "" hides the label and leaves only the spinner.
     */
    public void showProgress(String text) {
        emptyText.setVisibility(GONE);
        webView.setVisibility(INVISIBLE);
        progressLayout.setVisibility(VISIBLE);
        boolean isEmpty = StringUtils.isBlank(text);
        progressLabel.setVisibility(isEmpty ? GONE : VISIBLE);
        progressLabel.setText(text);
    }

    public void hideProgress() {
        emptyText.setVisibility(GONE);
        webView.setVisibility(VISIBLE);
        progressLayout.setVisibility(GONE);
    }

    /**
     * Replaces both the page and the spinner with the text, used for offline and download-failure
     * states.
     */
    private void showMessage(String message) {
        emptyText.setVisibility(VISIBLE);
        webView.setVisibility(GONE);
        progressLayout.setVisibility(GONE);
        emptyText.setText(message);
    }

    /**
     * Of the download arguments only the URL is used. The WebView's cookies for that URL go to
     * FileLoader so downloads that need the page's session keep it. Loading runs on an io thread;
     * success hides the spinner and opens the file, failure shows the exception message in place
     * of the page.
     */
    private void onDownloadDocument(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
        showProgress("");
        Disposable subscription = Single
                .create((SingleOnSubscribe<File>) singleSubscriber -> {
                    try {
                        String cookie = CookieManager.getInstance().getCookie(url);
                        File file = new FileLoader(url)
                                .setCookieValue(cookie)
                                .load();
                        // The isDisposed checks keep results from being emitted after the view has
                        // cleared its subscriptions.
                        if (!singleSubscriber.isDisposed()) {
                            singleSubscriber.onSuccess(file);
                        }
                    } catch (Exception e) {
                        if (!singleSubscriber.isDisposed()) {
                            singleSubscriber.onError(e);
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                    hideProgress();
                    openDocument(file);
                }, throwable -> {
                    Timber.e(throwable);
                    showMessage(throwable.getMessage());
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Downloads the zip with the shared HTTP client and unzips it into the same cache location
     * that setValue checks, so a later setValue with the same zip URL shows the cached copy. A
     * non-successful HTTP status turns into an exception carrying the response message, which then
     * appears in the message text.
     */
    private void loadHtmlBundle(final String zipFileURL) {
        showProgress("");
        Disposable subscription = Single.
                create((SingleOnSubscribe<File>) singleSubscriber -> {
                    try {
                        File destFolder =
                                InternalStorageProvider.getInstance().getAppStorage().downloads()
                                        .newCachedFile(zipFileURL);
                        destFolder.mkdir();
                        Request request = new Request.Builder()
                                .get().url(zipFileURL).build();

                        Response response = HttpClientFactory.createHttpClient()
                                .newCall(request)
                                .execute();
                        if (!response.isSuccessful()) {
                            throw new Exception(response.message());
                        }
                        // The body is streamed straight into FileUtils.unzip, with no temporary
                        // zip file written.
                        InputStream stream = response.body().byteStream();
                        FileUtils.unzip(stream, destFolder);
                        if (!singleSubscriber.isDisposed()) {
                            singleSubscriber.onSuccess(destFolder);
                        }
                    } catch (Exception e) {
                        if (!singleSubscriber.isDisposed()) {
                            singleSubscriber.onError(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                    hideProgress();
                    showHtmlBundle(file);
                }, throwable -> {
                    Timber.e(throwable);
                    showMessage(throwable.getMessage());
                });
        compositeSubscription.add(subscription);
    }
}
