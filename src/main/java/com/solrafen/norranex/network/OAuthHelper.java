/*
 * Runs OAuth registration for web-service data sources. It finds which data source on a form or
 * control still needs OAuth and asks the server about the user's status on this device. It can
 * then request an authentication URL and open it in a full-screen WebView dialog. The WebView
 * compares the last path segment of each finished page with success and failure strings from
 * resources; success logs the user in from the start response and notifies the caller. Cancelling
 * the dialog is reported with a separate private exception. The callback-based startOAuth always
 * shows the dialog, while the Maybe-based startOAuth checks status first and completes empty when
 * the user closes the dialog.
 */
package com.solrafen.norranex.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.network.commands.StartOAuthCommand;
import com.solrafen.norranex.network.commands.VerifyOAuthCommand;
import com.solrafen.norranex.network.exceptions.NorranexClientException;
import com.solrafen.norranex.network.responses.StartOAuthResponse;
import com.solrafen.norranex.network.responses.VerifyOAuthResponse;
import com.solrafen.norranex.ui.view.FullScreenProgressDialog;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;

import io.reactivex.Maybe;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class OAuthHelper {
    /**
     * @return Id of first datasource that requires OAuth verification
     * null is returned if id is not found
     */
    public static Integer getOAuthDatasourceId(Control control) {
        // For a form, actions are scanned in order and the id of the first data-source action that
        // needs OAuth is returned; actions that are not data-source actions are skipped.
        if (control instanceof UniversalForm) {
            for (FormAction action : ((UniversalForm) control).getActions()) {
                if (action.isDataSourceAction()) {
                    int dataSourceId = action.getDataSourceId();
                    if (needRegistrationOAuth(dataSourceId)) {
                        return dataSourceId;
                    }
                }
            }
        } else if (control instanceof AdvancedControl) {
            // An advanced control carries a single data source id, so only that one is tested.
            int dataSourceId = ((AdvancedControl) control).getDataSourceId();
            if (needRegistrationOAuth(dataSourceId)) {
                return dataSourceId;
            }
        }
        // Any other control type, or a form or control whose data sources need no OAuth, gives
        // null.
        return null;
    }

    /**
     * True only when the data source exists, is of type WEB_SERVICE, and its OAuth mode is neither
     * "none" nor "appCreator"; an unknown id or a web service with mode "none" gives false.
     */
    private static boolean needRegistrationOAuth(int dataSourceId) {
        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
        return !(dataSource == null ||
                !DataSource.Type.WEB_SERVICE.equals(dataSource.getType()) ||
                "none".equals(dataSource.getWebSettings().getoAuthMode()) ||
                "appCreator".equals(dataSource.getWebSettings().getoAuthMode()));
    }

    /**
     * Requests an authentication URL straight away without checking status first, and passes the
     * consumer id, which the Maybe-based path does not. The context is cast to Activity for the
     * progress dialog, so callers must pass an Activity.
     */
    public static void startOAuth(final Integer dataSourceId, final Integer consumerId, final Context context, final AsyncHandler<String> callback) {
        final String processorUrl = NorranexApplication.getInstance().getProcessorUrl();
        final int userId = NorranexApplication.getInstance().getUserInfo().getID();
        StartOAuthCommand command = new StartOAuthCommand.Builder(processorUrl)
                .setDataSourceId(dataSourceId)
                .setConsumerId(consumerId)
                .setDeviceId(Utils.getDeviceId())
                .setUserId(userId)
                .build();
        // send request
        final FullScreenProgressDialog progressDialog = FullScreenProgressDialog.show((Activity) context);
        // The request runs on the io scheduler and results arrive on the main thread, so
        // dismissing the progress dialog and building the WebView dialog happen on the UI thread.
        NorranexApiClient.getInstance().execute(command)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<StartOAuthResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(StartOAuthResponse oauthResponse) {
                        progressDialog.dismiss();
                        // A response with no data or an empty authentication URL is reported as an
                        // unknown error instead of opening an empty dialog.
                        if (oauthResponse.getData() != null && !StringUtils.isEmpty(oauthResponse.getData().getAuthenticationUrl())) {
                            showOAuthDialog(oauthResponse, context, callback);
                        } else {
                            callback.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        callback.onError((Exception) e);
                    }
                });
    }

    /**
     * When checkOAuthStatus returns false, which includes data sources that need no OAuth at all,
     * the id is emitted at once; when it returns true the dialog flow below runs.
     */
    public static Maybe<Integer> startOAuth(final Integer datasourceId, Context context) {
        // The chain keeps only a weak reference, so a pending request does not hold the context
        // alive on its own.
        final WeakReference<Context> contextRef = new WeakReference<>(context);

        // checkOAuthStatus makes a blocking network call; with no scheduler set here it runs on
        // whichever thread subscribes.
        return Single.create((SingleOnSubscribe<Boolean>) e -> {
            try {
                boolean needRegistration = checkOAuthStatus(datasourceId);
                e.onSuccess(needRegistration);
            } catch (Exception ex) {
                e.onError(ex);
            }
        }).flatMapMaybe((Function<Boolean, MaybeSource<Integer>>) needRegistrationOAuth -> {
            if (!needRegistrationOAuth) {
                return Maybe.just(datasourceId);
            }
            return showOAuthDialog(contextRef, datasourceId);
        });
    }

    /**
     * Emits datasourceId after a successful login and completes empty if the user cancels the
     * dialog. It errors when the request fails, when no authentication URL comes back, or when the
     * provider redirects to the failure page.
     */
    public static Maybe<Integer> showOAuthDialog(final WeakReference<Context> contextRef, final Integer datasourceId) {
        final String processorUrl = NorranexApplication.getInstance().getProcessorUrl();
        final int userId = NorranexApplication.getInstance().getUserInfo().getID();
        final StartOAuthCommand command = new StartOAuthCommand.Builder(processorUrl)
                .setDataSourceId(datasourceId)
                .setDeviceId(Utils.getDeviceId())
                .setUserId(userId)
                .build();

        return NorranexApiClient.getInstance()
                .execute(command)
                .subscribeOn(Schedulers.io())
                .flatMap((Function<StartOAuthResponse, SingleSource<StartOAuthResponse>>) oauthResponse -> {
                    // Throwing inside flatMap turns a missing URL into onError for the subscriber.
                    if (oauthResponse.getData() != null && !StringUtils.isEmpty(oauthResponse.getData().getAuthenticationUrl())) {
                        return Single.just(oauthResponse);
                    } else {
                        throw new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"));
                    }
                })
                .flatMapMaybe((Function<StartOAuthResponse, MaybeSource<Integer>>) oauthResponse -> {
                    // Bridges the callback into a Maybe, so the dialog's success and failure
                    // become Rx signals.
                    Maybe<Integer> result = Maybe.create((MaybeOnSubscribe<Integer>) e -> showOAuthDialog(oauthResponse, contextRef.get(), new AsyncHandler<String>() {
                        @Override
                        public void onSuccess(String token) {
                            e.onSuccess(datasourceId);
                        }

                        @Override
                        public void onError(Exception exception) {
                            // Cancellation is mapped to onComplete, so subscribers can tell that
                            // the user closed the dialog apart from a real failure.
                            if (exception instanceof ClosedOAuthDialogException) {
                                e.onComplete();
                            } else {
                                e.onError(exception);
                            }
                        }
                    }));
                    // The dialog must be created on the UI thread, so this inner Maybe subscribes
                    // on the main thread; the observeOn(io) below moves results back off it.
                    return result.subscribeOn(AndroidSchedulers.mainThread());
                }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
    }

    /**
     * Raised only when the user cancels the dialog, and recognised only inside this class.
     */
    private static class ClosedOAuthDialogException extends RuntimeException {
        private static final long serialVersionUID = 1012078967122873839L;

        ClosedOAuthDialogException(String message) {
            super(message);
        }
    }

    /**
     * Returns true only when the data source needs OAuth and the verify response's data is
     * Boolean.TRUE. A null or false payload gives false, as does a data source that needs no
     * OAuth. The call is synchronous, and client failures are thrown to the caller.
     */
    public static boolean checkOAuthStatus(Integer datasourceId) throws NorranexClientException {
        if (needRegistrationOAuth(datasourceId)) {
            String processorUrl = NorranexApplication.getInstance().getProcessorUrl();
            VerifyOAuthCommand command = new VerifyOAuthCommand.Builder(processorUrl)
                    .setDataSourceId(datasourceId)
                    .setDeviceId(Utils.getDeviceId())
                    .setUserId(NorranexApplication.getInstance().getUserInfo().getID())
                    .build();
            VerifyOAuthResponse response = NorranexApiClient.getInstance().executeSync(command);
            return Boolean.TRUE.equals(response.getData());
        }
        return false;
    }

    private static void showOAuthDialog(final StartOAuthResponse response, final Context context, final AsyncHandler<String> callback) {
        // A full-screen theme without a title bar gives the provider's login page the whole
        // screen.
        final Dialog oAuthDialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        oAuthDialog.setCancelable(true);
        oAuthDialog.setContentView(R.layout.oauth_dialog);
        oAuthDialog.setTitle(Utils.getLocalString("oAuthTitle", "Authentication Needed"));

        final WebView oAuthWebView = (WebView) oAuthDialog.findViewById(R.id.oauth_web_view);

        WebSettings settings = oAuthWebView.getSettings();
        // JavaScript is enabled for the provider's login pages. Form data and passwords are not
        // saved and the cache is bypassed, so no earlier input or page is reused.
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Clearing cookies before loading keeps an earlier WebView session from carrying into this
        // login.
        removeCookies();

        oAuthWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String segment;
                try {
                    URL u = new URL(url);
                    String path = u.getPath();
                    segment = path.substring(path.lastIndexOf('/') + 1);
                } catch (MalformedURLException error) {
                    // An unparsable URL closes the dialog and is passed to the callback as the
                    // error.
                    oAuthDialog.dismiss();
                    callback.onError(error);
                    return;
                }

                // Pages matching neither string leave the dialog open, so the provider's
                // intermediate pages and redirects load normally.
                String STR_SUCCESS_KEY_URL = view.getContext().getString(R.string.oauthCallbackSuccessUrl);
                String STR_FAIL_KEY_URL = view.getContext().getString(R.string.oauthCallbackFailureUrl);

                if (STR_SUCCESS_KEY_URL.equals(segment)) {
                    oAuthDialog.dismiss();
                    // after success login make login flow
                    UserLoginInfo info = UserLoginInfo.from(response.getData().getUser());
                    if (info != null) {
                        LoginUtils.loginUser(info);
                    }
                    // The value handed to onSuccess is the full callback URL, not a separate
                    // token.
                    callback.onSuccess(url);
                } else if (STR_FAIL_KEY_URL.equals(segment)) {
                    oAuthDialog.dismiss();
                    callback.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                }
            }
        });
        oAuthDialog.setCancelable(true);
        // Cancelling, for example with the Back key, dismisses the dialog and reports
        // ClosedOAuthDialogException, which the Maybe flow treats as empty completion.
        oAuthDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                callback.onError(new ClosedOAuthDialogException(Utils.getLocalString("OAuthVerificationErrorMsg", "Verification of credentials failed")));
            }
        });
        oAuthDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The URL is loaded only once the dialog is showing, so the WebView is already
                // attached when the page starts loading.
                oAuthWebView.loadUrl(response.getData().getAuthenticationUrl());
            }
        });
        oAuthDialog.show();
    }

    private static void removeCookies() {
        // Cookies are removed only when some exist. Before Lollipop the synchronous
        // removeAllCookie is used; on later versions removeAllCookies runs asynchronously with no
        // completion callback.
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager.hasCookies()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookie();
            } else {
                cookieManager.removeAllCookies(null);
            }
        }
    }
}
