/*
 * Hosts the app's main screen. onCreate checks the config, then either runs first-run setup or
 * restores the tab id. It registers an AppDispatcher with the form manager and renders the UI,
 * either at once or after the in-app billing permission, setup and inventory query finish.
 * renderApp inflates the layout, picks bottom or side navigation and styles the action bar;
 * onTransactionCompleted reapplies navigation after each form transaction. Between
 * onResumeFragments and onPause the activity is registered with EventBus, a connectivity receiver,
 * location updates and the preload manager, and bus events drive the progress overlay, reloads,
 * tab switches, purchases and dialogs. currentTabId is the only state carried across recreation,
 * through State.
 */
package com.solrafen.norranex.ui.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.ActionBarPresenter;
import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.api.JsApi;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.audio.AudioController;
import com.solrafen.norranex.audio.PlaybackSession;
import com.solrafen.norranex.broadcastreceiver.ConnectivityChangeReceiver;
import com.solrafen.norranex.config.CanvasSettings;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.iap.IabResult;
import com.solrafen.norranex.iap.InterstitialAdSettings;
import com.solrafen.norranex.iap.PurchaseConfig;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.iap.PurchasesInfo;
import com.solrafen.norranex.interfaces.HasSerializableState;
import com.solrafen.norranex.navigation.AppDispatcher;
import com.solrafen.norranex.navigation.FormManager;
import com.solrafen.norranex.navigation.TransactionCallback;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.OAuthHelper;
import com.solrafen.norranex.network.NorranexApiClient;
import com.solrafen.norranex.network.commands.SendSubscriptionInfoCommand;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.service.OfflineSubmitService;
import com.solrafen.norranex.service.ShadowSubmitService;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.NorranexResources;
import com.solrafen.norranex.ui.applayouts.BottomNavigationFactory;
import com.solrafen.norranex.ui.applayouts.NavigationFactory;
import com.solrafen.norranex.ui.applayouts.NavigationPresenter;
import com.solrafen.norranex.ui.applayouts.RootViewHolderImpl;
import com.solrafen.norranex.ui.applayouts.SideNavigationFactory;
import com.solrafen.norranex.ui.fragments.FormFragment;
import com.solrafen.norranex.ui.fragments.IapSubscriptionsDialogFragment;
import com.solrafen.norranex.ui.fragments.NorranexSubscriptionsDialogFragment;
import com.solrafen.norranex.ui.listeners.TabChanger;
import com.solrafen.norranex.ui.popupreminder.PopupReminders;
import com.solrafen.norranex.ui.view.DataPreloadManager;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.CookieConfirmationDialog;
import com.solrafen.norranex.utils.DoubleActionHandler;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.StartupManager;
import com.solrafen.norranex.utils.SubmitUtils;
import com.solrafen.norranex.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableMaybeObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class TabBottomAppActivity extends RxPermissionDispatcherActivity implements PurchaseHelper.OnIabPurchaseFinishedListener,
        PurchaseHelper.OnIabSetupFinishedListener, PurchaseHelper.QueryInventoryFinishedListener,
        HasSerializableState, TransactionCallback, NorranexContext, DataPreloadManager.OfflineStateChangeListener {

    /**
     * Serializable holder written by getState into the saved Bundle and read back by loadState.
     * Only the current tab id is kept, so everything else is rebuilt when the activity is
     * recreated.
     */
    public static class State implements Serializable {
        /**
         * A fixed serialVersionUID keeps a State serialized into a saved Bundle readable after
         * compatible edits to this class.
         */
        private static final long serialVersionUID = 6118888163027278892L;
        String currentTab;
    }


    //region Properties
    private static final String STATE_KEY = TabBottomAppActivity.class.getSimpleName() + "_state";

    /**
     * Created only in initPurchase, after the billing permission is granted, and set back to null
     * in onDestroy. onIabSetupFinished and the StartPurchaseEvent handler test it for null before
     * using it.
     */
    private PurchaseHelper purchaseHelper;
    private NewNorranexRequestor requestor;
    private AppDispatcher navigator;
    /**
     * initFirstRun sets this to an empty string and loadState copies it from a restored State.
     * onTabChanged compares incoming ids against it with equals.
     */
    private String currentTabId;
    /**
     * Created lazily by getNorranexResources. onConfigurationChanged updates it only if it already
     * exists; otherwise the first later call builds it from the current resources.
     */
    private NorranexResources norranexResources = null;
    /**
     * Kept so that a second NewVersionAppEvent can dismiss a dialog that is still showing before
     * it builds a new one.
     */
    private AlertDialog updateAppDialog = null;
    private ConnectivityChangeReceiver connectivityChangeReceiver;
    /**
     * exitFromApp asks this handler whether a back press counts as the confirming one. onPause
     * calls cancel on it.
     */
    private DoubleActionHandler doubleBackPressHandler = new DoubleActionHandler(2000);
    private NavigationPresenter navigationPresenter;
    /**
     * Set by renderApp and null until then, so the bus handlers that touch the progress views
     * check it first.
     */
    private RootViewHolderImpl rootViewHolder;

    //endregion

    //region Base Activity

    @Override
    public void onCreate(final Bundle state) {
        Timber.i("onCreate %s", state);
        super.onCreate(state);

        // Returning here, right after super.onCreate, leaves requestor, navigator, the receiver
        // and the views unset. onDestroy null-checks the fields it releases.
        if (Utils.checkConfigAndGoodbye(this)) {
            return;
        }

        requestor = new NewNorranexRequestor();

        // The framework action bar is hidden here; renderApp later installs the layout's toolbar
        // through setSupportActionBar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Config config = NorranexApplication.getConfig();

        // A null Bundle means a fresh launch, so notifications, ad settings, saved theme colors
        // and the offline submit service are set up once. On recreation only the tab id is
        // restored from STATE_KEY.
        if (state == null) {
            initFirstRun(config);
        } else {
            loadState(state.getSerializable(STATE_KEY));
        }

        // Only created here; it is registered in onResumeFragments and unregistered in onPause.
        connectivityChangeReceiver = new ConnectivityChangeReceiver();

        navigator = new AppDispatcher(this);
        navigator.setCallback(this);

        // Registered again in onResumeFragments because onPause unregisters the dispatcher on
        // every pause.
        NorranexApplication.getFormManager().registerDispatcher(navigator);

        PopupReminders.init(config.getPopupMessageSettings());

        // With a purchase config, rendering waits on the chain applyPurchase, initPurchase,
        // onIabSetupFinished and onQueryInventoryFinished. Every branch on that path that stops
        // early calls renderApp, so the UI is still built when billing is refused or fails.
        if (config.getPurchaseConfig() != null) {
            applyPurchase();
        } else {
            renderApp();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The new configuration and the base display metrics are forwarded only when resources
        // already exist. If they don't, getNorranexResources builds them later from the current
        // base resources.
        super.onConfigurationChanged(newConfig);
        if (norranexResources != null) {
            DisplayMetrics displayMetrics = super.getResources().getDisplayMetrics();
            norranexResources.updateConfiguration(newConfig, displayMetrics);
        }
    }

    @Override
    public NorranexResources getNorranexResources() {
        // Built on first use from the config's canvas settings, or null when there is no config,
        // and the base Resources. isOrientationChanged, getFontSize and getNorranexFrame all
        // delegate to this same instance.
        if (norranexResources == null) {
            Config config = NorranexApplication.getConfig();
            CanvasSettings canvasSettings = config != null ? config.getCanvasSettings() : null;
            norranexResources = new NorranexResources(canvasSettings, super.getResources());
        }
        return norranexResources;
    }

    @Override
    public boolean isOrientationChanged() {
        return getNorranexResources().isOrientationChanged();
    }

    @Override
    public float getFontSize(float fontSize) {
        return getNorranexResources().getFontSize(fontSize);
    }

    @Override
    public NorranexFrame getNorranexFrame(NorranexFrame norranexFrame) {
        return getNorranexResources().getNorranexFrame(norranexFrame);
    }

    @Override
    protected void onResumeFragments() {
        // Runs on every resume, and each registration below is undone in onPause. Sticky bus
        // events posted while the activity was paused reach the @Subscribe(sticky = true) handlers
        // once EventBus registration happens here.
        super.onResumeFragments();

        NorranexApplication.getFormManager().registerDispatcher(navigator);

        EventBus.getDefault().register(this);

        NorranexApplication.getInstance().getAppModule().getLocationProvider().getStrategy().subscribeToUpdates();

        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The custom action is listened to as well as the system connectivity action.
        // onOfflineStateChanged broadcasts it, so the receiver also fires when the app switches
        // between offline and online mode.
        connectivityFilter.addAction("com.norranex.work_order_invoice.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityChangeReceiver, connectivityFilter);

        DataPreloadManager.getInstance().registerStateChangedListener(this);

        Config config = NorranexApplication.getConfig();
        if (config != null && config.getAutoUpdateFormId() != null) {
            // The shadow submit service starts only when an auto-update form is configured and the
            // app is returning from the background. Clearing the flag stops later resumes in the
            // foreground from starting it again.
            if (NorranexApplication.isFromBackground()) {
                ShadowSubmitService.startService(this);
                NorranexApplication.setFromBackground(false);
            }
        }

        showPopups();

    }

    /**
     * Can run more than once, for example after a completed purchase. Each call inflates a fresh
     * layout, creates a new presenter and replaces rootViewHolder and navigationPresenter.
     */
    public void renderApp() {
        Timber.i("renderApp");
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        NavigationFactory navigationFactory = getNavigationFactory(appModule);

        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        LayoutInflater inflater = LayoutInflater.from(this);
        // Passing decorView as the parent with attachToRoot false gives the inflated views layout
        // params without adding them to the window here.
        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.app_activity_layout, decorView, false);
        rootViewHolder = new RootViewHolderImpl(content);
        navigationPresenter = navigationFactory.createPresenter(rootViewHolder);
        setSupportActionBar(rootViewHolder.getToolbar());
        // The presenter receives currentTabId, so a tab restored from saved state is the one
        // selected after recreation.
        navigationPresenter.setup(this, NorranexApplication.getFormManager(), currentTabId);
        ActionBarPresenter actionBarPresenter = appModule.getActionBarPresenter();
        actionBarPresenter.applyStyle(this, NorranexApplication.getAppTheme());
        // Called directly so the navigation and action bar match the current form before any form
        // transaction has completed.
        onTransactionCompleted();
        // A custom startup intent is processed only after the views exist. onNewIntent, by
        // contrast, runs doStartup for every new intent.
        if (StartupManager.isCustomStartup(getIntent())) {
            StartupManager.doStartup(this, getIntent(), requestor);
        }
        // The cookie dialog appears only when the config uses cookies and no choice has been
        // stored yet. Either button stores the answer through setAcceptedCookies, which keeps the
        // dialog from showing again.
        if (appModule.getConfig().isUseCookie() && !appModule.getAppPrefsProvider().getAppPrefs().isChoosedCookies()) {
            CookieConfirmationDialog.show(this, new CookieConfirmationDialog.Listener() {
                @Override
                public void onCancel() {
                    setAcceptedCookies(false);
                }

                @Override
                public void onAccept() {
                    setAcceptedCookies(true);
                }
            });
        }
    }

    private NavigationFactory getNavigationFactory(NorranexAppModule appModule) {
        Config config = appModule.getConfig();
        // Navigation type 0 selects the bottom-tab factory; any other value selects side
        // navigation.
        if (config.getNavigationSettings().getNavigationType() == 0) {
            return new BottomNavigationFactory(appModule);
        } else {
            return new SideNavigationFactory(appModule);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only currentTabId is stored under STATE_KEY; onCreate passes the stored value to
        // loadState when it gets a non-null Bundle.
        outState.putSerializable(STATE_KEY, getState());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes each registration made in onResumeFragments and also pauses any audio that is
        // playing, so sound does not continue while the activity is in the background.
        EventBus.getDefault().unregister(this);
        AudioController audioController = AudioController.getInstance(this);
        PlaybackSession playbackSession = audioController.getCurrentPlaying();
        if (playbackSession != null) {
            playbackSession.pause();
        }
        NorranexApplication.getFormManager().unregisterDispatcher();
        // Cancels the pending first back press, so a press before leaving the screen does not
        // count toward the double press needed to exit.
        doubleBackPressHandler.cancel();
        NorranexApplication.getInstance().getAppModule().getLocationProvider().getStrategy().unsubscribeToUpdates();

        unregisterReceiver(connectivityChangeReceiver);
        DataPreloadManager.getInstance().unregisterStateChangedListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is cleared so the dispatcher does not call onTransactionCompleted on a
        // destroyed activity.
        if (navigator != null) {
            navigator.setCallback(null);
            navigator = null;
        }
        if (requestor != null) {
            requestor.destroy();
        }
        if (purchaseHelper != null) {
            Timber.d("Destroying IAP helper");
            // Nulling the field is what the null checks in onIabSetupFinished and the
            // StartPurchaseEvent handler see after the activity has been destroyed.
            purchaseHelper.disposeWhenFinished();
            purchaseHelper = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are offered in order to the navigation presenter, then the fragment back
        // stack, then the main FormFragment's goBack, and last the configured back button
        // function. "Close the app" needs the double press in exitFromApp; "None", or any other
        // value, does nothing.
        if (navigationPresenter != null && navigationPresenter.backButtonPressed()) {
            return;
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
        } else {
            if (!navigateBack() && NorranexApplication.getConfig() != null) {
                switch (NorranexApplication.getConfig().getBackButtonFunction()) {
                    case "Close the app":
                        exitFromApp(false);
                        break;
                    case "None":
                        break;
                }
            }
        }
    }

    //endregion

    //region Action Bar Activity

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        // Returning false when the module or its presenter is missing means no options menu is
        // shown.
        if (appModule == null) {
            return false;
        }
        ActionBarPresenter actionBarPresenter = appModule.getActionBarPresenter();
        if (actionBarPresenter == null) {
            return false;
        }
        menuInflater.inflate(actionBarPresenter.getMenu(), menu);
        // The current tab index is passed so the presenter can configure the menu for the selected
        // tab; invalidateOptionsMenu in onOfflineStateChanged leads to this method running again.
        actionBarPresenter.configureMenu(this, menu, appModule, NorranexApplication.getConfig(),
                NorranexApplication.getFormManager(), navigationPresenter.getCurrentTabIndex());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Short-circuit order: the action bar presenter gets the item first, then the framework,
        // and the navigation presenter only if neither of the others handled it.
        return NorranexApplication.getInstance().getAppModule().getActionBarPresenter().processMenuItemClick(this, item) ||
                super.onOptionsItemSelected(item) ||
                navigationPresenter.optionsItemSelected(item);
    }

    private void refresh() {
        Timber.i("Refresh activity");
        // recreate keeps the app process and passes saved state to the new instance, so only the
        // tab id survives. reloadApp instead starts the module's restart intent and finishes this
        // activity.
        recreate();
    }

    private void reloadApp() {
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        Intent intent = appModule.getAppRestarter().getRestartIntent(appModule);
        startActivity(intent);
        finish();
    }

    //endregion

    //region Activity Result

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.i("onActivityResult");
        try {
            // If the request code was registered in ActivityResultBus, the result code and data
            // are stored in its SBundle. Any exception is logged so that super still runs and
            // fragments still receive the result.
            SBundle sb = ActivityResultBus.getInstance().getData(requestCode);
            if (sb != null) {
                sb.setResultCode(resultCode);
                sb.setData(data);
            } else if (JsApi.isApiRequestCode(requestCode)) {
                // The JavaScript API's own requests go to the page's web view as the form resumes.
                SBundle api = new SBundle("NorranexDroid");
                api.getBundle().putInt("requestCode", requestCode);
                ActivityResultBus.getInstance().generateRequestCode(api);
                api.setResultCode(resultCode);
                api.setData(data);
            }
        } catch (Exception e) {
            Timber.e(e, "OnActivityResult base activity");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    //endregion

    //region Exit From App

    @SuppressWarnings("PointlessBooleanExpression")
    private void exitFromApp(boolean exitCommand) {
        // An exit command from ExitFromApplication exits at once. A back press exits only when
        // execute reports the confirming press; otherwise it shows the "press again" toast.
        if (exitCommand || doubleBackPressHandler.execute()) {
            NorranexApplication.getInstance().getAppModule().getExitBehaviour().exit(this);
        } else {
            Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
        }
    }

    //endregion

    //region Supporting Methods

    /**
     * @return if back navigation was succeeded - true, return false to use system navigation
     */
    private boolean navigateBack() {
        // Looks up the fragment tagged "mainFragment" and casts it to FormFragment. With no such
        // fragment it returns false, and the caller falls back to the configured back button
        // function.
        FormFragment fm = (FormFragment) getFragmentManager().findFragmentByTag("mainFragment");
        return fm != null && fm.goBack();
    }
    //endregion

    //region State

    @Override
    public Serializable getState() {
        // A new State holding just the current tab id; nothing else of the activity is saved.
        State state = new State();
        state.currentTab = currentTabId;
        return state;
    }

    @Override
    public void loadState(Serializable state) {
        // Anything that is not a State, null included, is ignored and leaves currentTabId as it
        // was.
        if (state instanceof State) {
            State tabState = (State) state;
            currentTabId = tabState.currentTab;
        }
    }

    //endregion

    //region Initialization

    public void initFirstRun(Config config) {
        Timber.i("initFirstRun");


        // An empty id means no tab is selected yet, so the first onTabChanged with a non-empty id
        // goes through TabChanger.
        currentTabId = "";

        // Tab history in the shared form manager is reset only on a fresh launch, never on
        // recreation.
        NorranexApplication.getFormManager().resetTabs();

        applyNotifications();

        initAdSettings(config);

        saveColorSetting(NorranexApplication.getAppTheme());

        startOfflineSubmitService();
    }

    public void onTabChanged(String tabId) {
        Utils.hideKeyboard(this, getCurrentFocus());

        // Tapping the tab that is already selected sends its form stack back to the root form.
        // Example: with currentTabId "a", tabId "a" calls backToRootForm, while tabId "b" goes to
        // TabChanger.
        if (currentTabId.equals(tabId)) {
            NorranexApplication.getFormManager().backToRootForm();
            currentTabId = tabId;
            return;
        }

        TabChanger tabChanger = new TabChanger();

        // The id is recorded only when TabChanger reports success, so a failed switch keeps the
        // previous tab id.
        if (tabChanger.changeTab(tabId, this)) {
            currentTabId = tabId;
        }
    }

    private void saveColorSetting(AppTheme apptheme) {
        // Writes the theme's background and foreground colors as ints into the "colortheme"
        // preferences; apply saves them without blocking the caller.
        SharedPreferences.Editor editColor = PreferenceManager.getSharedPreferences("colortheme").edit();
        editColor.putInt("background", apptheme.getBackgroundColor());
        editColor.putInt("foreground", apptheme.getForegroundColor());
        editColor.apply();
    }

    private void initAdSettings(Config config) {
        InterstitialAdSettings adSettings = config.getInterstitialAdSettings();
        if (adSettings != null && adSettings.isShowAdsOnTabs()) {
            // The application's ad bounds count is set to -1 only when interstitial ads on tabs
            // are enabled; otherwise it is left untouched.
            NorranexApplication.getInstance().setAdBoundsCount(-1);
        }
    }


    private void applyNotifications() {
        // Apps that support push notifications register with the config's app id; all others are
        // unregistered using the default sender id string resource.
        if (appSupportPushNotifications()) {
            registryNotification();
        } else {
            Timber.d("Notifications permission is not granted");
            disableNotifications();
        }
    }

    private boolean appSupportPushNotifications() {
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        return appModule.getNotificationSupport().isSupportPushNotifications();
    }

    private void disableNotifications() {
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        appModule.getNotificationSupport().unregister(this, getString(R.string.gcm_defaultSenderId));
    }


    private void applyPurchase() {
        // The billing permission is requested first. If granted, billing setup starts; if denied,
        // an error toast is shown and the app renders without purchases; on an error the throwable
        // is logged and the app still renders.
        RxPermissionDispatcher dispatcher = new RxPermissionDispatcher(this);
        dispatcher
                .request("com.android.vending.BILLING")
                .subscribe(granted -> {
                    if (granted) {
                        initPurchase();
                    } else {
                        Toast.makeText(TabBottomAppActivity.this, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        renderApp();
                    }
                }, throwable -> {
                    Timber.e(throwable);
                    renderApp();
                });
    }

    private void initPurchase() {
        Timber.i("Start init purchases");
        String base64EncodedPublicKey = getString(R.string.iap);

        // Create the helper, passing it our context and the public key to verify signatures with
        purchaseHelper = new PurchaseHelper(NorranexApplication.getContext(), base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        purchaseHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        purchaseHelper.startSetup(this);

    }

    private void startOfflineSubmitService() {
        // The action comes from OfflineSubmitService. The service is started on first run and
        // again after a successful OAuth sign-in.
        Intent submitServiceIntent = new Intent(this, OfflineSubmitService.class);
        submitServiceIntent.setAction(OfflineSubmitService.getOfflineSubmitIntentAction(this));
        startService(submitServiceIntent);
    }

    private void showPopups() {
        // Reminders are configured in onCreate from the popup message settings and offered again
        // on every resume.
        PopupReminders.showReminders(this);
    }

    private void registryNotification() {
        NorranexApplication instance = NorranexApplication.getInstance();
        Config config = NorranexApplication.getConfig();
        // With no config, registration is skipped without any message.
        if (config != null) {
            instance.getAppModule().getNotificationSupport().register(getApplicationContext(), config.getAppId());
        }
    }

    //endregion

    //region Offline Mode

    @Override
    public void onOfflineStateChanged(boolean isOffline) {
        // Shows a dismissible dialog on every switch, with localized text that falls back to the
        // given English defaults.
        new AlertDialog.Builder(this)
                .setMessage(isOffline
                        ? Utils.getLocalString("offlineModeMessage", "Your app is working in offline mode")
                        : Utils.getLocalString("onlineModeMessage", "Your app is working in online mode"))
                .setPositiveButton("Ok", null)
                .setCancelable(true)
                .create()
                .show();

        // The broadcast reaches this activity's own connectivity receiver, which listens for the
        // same custom action.
        sendBroadcast(new Intent("com.norranex.work_order_invoice.CONNECTIVITY_CHANGE"));

        // The menu is rebuilt through onCreateOptionsMenu so the action bar matches the new
        // offline or online state.
        invalidateOptionsMenu();
    }

    //endregion

    //region IAB

    @Override
    public void onQueryInventoryFinished(IabResult result, PurchasesInfo inv) {
        Timber.i("Query PurchaseInfo finished.");
        // The app renders whether the query succeeded or not; on failure the stored purchases info
        // is left as it was. Play Billing calls this on its own thread; the views are built on the main one.
        runOnUiThread(() -> {
            updatePurchasesInfo(result, inv);
            renderApp();
        });
    }

    private void updatePurchasesInfo(IabResult result, PurchasesInfo inv) {
        // On failure the stored purchases info is left unchanged; on success the app-wide instance
        // is replaced with the result of the query.
        if (result.isFailure()) {
            Timber.e("Failed to query PurchaseInfo: %s", result);
            return;
        }
        Timber.i("Query PurchaseInfo was successful. PurchasesInfo: %s", inv);
        NorranexApplication.getInstance().setPurchasesInfo(inv);
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // Every early exit below calls renderApp, so a billing failure never leaves the screen
        // without a UI.
        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            Timber.e("Problem setting up in-app billing: %s", result);
            renderApp();
            return;
        }

        // Have we been disposed of in the meantime? If so, quit.
        if (purchaseHelper == null) {
            Timber.e("PurchaseHelper is null. IabResult: %s", result);
            renderApp();
            return;
        }
        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        Timber.i("Purchases setup finished. %s", result);
        try {
            // This activity is also the QueryInventoryFinishedListener, so the purchase query
            // continues in onQueryInventoryFinished.
            purchaseHelper.updatePurchaseInfo(this);
        } catch (PurchaseHelper.IabAsyncInProgressException e) {
            Timber.e(e, "queryPurchasedAsync");
            renderApp();
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, List<Purchase> purchases) {
        Timber.i("Purchase finished: %s", result);

        // A failed result or a null list does nothing and does not re-render. On success the
        // stored info is reused or created, marked as not expired, extended with the new
        // purchases, stored again, each purchase is reported to the server, and the layout is
        // rebuilt.
        if (result.isSuccess() && purchases != null) {
            PurchasesInfo purchaseInfo = NorranexApplication.getInstance().getPurchasesInfo();
            if (purchaseInfo == null) {
                purchaseInfo = new PurchasesInfo();
            }
            purchaseInfo.isSubscriptionsExpired = false;
            purchaseInfo.addPurchases(purchases);
            NorranexApplication.getInstance().setPurchasesInfo(purchaseInfo);
            for (Purchase purchase : purchases) {
                boolean isSubscription = purchaseInfo.isSubscriptionType(purchase);
                sendSubscriptionInfo(purchase, isSubscription);
            }
            renderApp();
        }
    }

    private void sendSubscriptionInfo(Purchase inAppPurchase, boolean isSubscription) {
        // The app id and user id are sent as their string forms. The first SKU of the purchase is
        // used as the product id, and the order id as the store purchase id.
        String appDbId = String.valueOf(NorranexApplication.getInstance().getAppModule().getAppId());
        String userId = String.valueOf(NorranexApplication.getInstance().getUserInfo().getID());

        String requestUrl = NorranexApplication.getInstance().getProcessorUrl();

        SendSubscriptionInfoCommand command = new SendSubscriptionInfoCommand.SendSubscriptionInfoRequestBuilder(requestUrl)
                .setAppDbId(appDbId)
                .setUserId(userId)
                .setDeviceId(Utils.getDeviceId())
                .setDeviceType(Utils.getDeviceType())
                // 0 - Subscription, 1 - In-App Purchase
                .setProductType(isSubscription ? 0 : 1)
                .setStorePurchaseId(inAppPurchase.getOrderId())
                .setNorranexProductId(inAppPurchase.getSkus().get(0))
                .build();
        // The request runs on the io scheduler and its result is observed on the main thread;
        // success and failure are only logged.
        NorranexApiClient.getInstance()
                .execute(command)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(r -> Timber.i("sendSubscriptionInfo result = %s", r.getData()), throwable -> Timber.e(throwable, "sendSubscriptionInfo"));
    }

    //endregion

    //region onEvent

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // The same config check as onCreate. If it passes, the new intent is always handed to
        // StartupManager without the isCustomStartup test that renderApp uses.
        if (Utils.checkConfigAndGoodbye(this)) {
            return;
        }

        StartupManager.doStartup(this, newIntent, requestor);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.ShowProgressBar showProgressBar) {
        // Hides all root children except the loader, then shows an indeterminate progress bar. The
        // label is shown only when the event's text is not blank and is hidden otherwise.
        if (rootViewHolder != null) {
            setVisibility(false);
            rootViewHolder.getProgressLayout().setVisibility(View.VISIBLE);
            rootViewHolder.getProgressBar().setIndeterminate(true);
            rootViewHolder.getProgressBar().setVisibility(View.VISIBLE);
            if (StringUtils.isNotBlank(showProgressBar.label)) {
                rootViewHolder.getProgressLabel().setText(showProgressBar.label);
                rootViewHolder.getProgressLabel().setVisibility(View.VISIBLE);
            } else {
                rootViewHolder.getProgressLabel().setVisibility(View.GONE);
            }
        }
    }

    private void setVisibility(boolean visible) {
        if (rootViewHolder != null) {
            // INVISIBLE rather than GONE keeps the hidden views' layout space, so the screen does
            // not reflow under the overlay. The child with id loader is skipped so the progress
            // overlay stays visible.
            int visibility = visible ? View.VISIBLE : View.INVISIBLE;
            ViewGroup rootView = rootViewHolder.getRootView();
            int childCount = rootView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = rootView.getChildAt(i);
                if (R.id.loader != child.getId()) {
                    child.setVisibility(visibility);
                }
            }
        }
    }

    private void setAcceptedCookies(boolean choice) {
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        if (appModule != null) {
            appModule.getAppPrefsProvider().getAppPrefs().setAcceptedCookies(choice);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final BusMessages.SubmitFinishedEvent submitFinishedEvent) {
        // Because this event is sticky, a submit that finishes while the activity is paused is
        // handled on resume. It is removed only when the views exist, so it stays pending until
        // renderApp has run.
        if (rootViewHolder != null) {
            rootViewHolder.getProgressBar().setIndeterminate(false);
            rootViewHolder.getProgressLayout().setVisibility(View.GONE);
            setVisibility(true);
            // The main FormFragment hears of the success only when the event carries a non-blank
            // form id.
            if (StringUtils.isNotBlank(submitFinishedEvent.formId)) {
                Fragment fragment = getFragmentManager().findFragmentByTag("mainFragment");
                if (fragment instanceof FormFragment) {
                    ((FormFragment) fragment).notifySubmitSuccessfullyFinished(submitFinishedEvent.formId);
                }
            }
            EventBus.getDefault().removeStickyEvent(submitFinishedEvent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.LogoutUser logoutUser) {
        // Handled only while the activity is registered, between resume and pause; the event is
        // not sticky.
        LoginUtils.logout();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.RefreshApplication refreshMessage) {
        // Each sticky handler removes its event before acting. Otherwise the activity started by
        // reloadApp would receive the same event again on registration and reload once more.
        EventBus.getDefault().removeStickyEvent(refreshMessage);
        reloadApp();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.ExitFromApplication exitMessage) {
        EventBus.getDefault().removeStickyEvent(exitMessage);
        exitFromApp(true);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.ReloadApplication reloadApplication) {
        EventBus.getDefault().removeStickyEvent(reloadApplication);
        reloadApp();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final BusMessages.UserInfoChanged message) {
        EventBus.getDefault().removeStickyEvent(message);
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        // The app module decides from the login info whether a full restart is needed, in which
        // case the load request flags are reset first. Otherwise the activity is only recreated.
        if (appModule.shouldReloadAfterLoginChange(message.loginInfo)) {
            resetLoadRequestState(appModule);
            reloadApp();
        } else {
            refresh();
        }
    }

    private void resetLoadRequestState(NorranexAppModule appModule) {
        if (appModule == null) {
            return;
        }
        AppLoadRequest appLoadRequest = appModule.getAppLoadRequest();
        if (appLoadRequest == null) {
            return;
        }
        // Sets the update state back to 0 and clears both the branch-selected and not-check-update
        // flags before the restart.
        appLoadRequest.setUpdateState(0);
        appLoadRequest.setBranchSelected(false);
        appLoadRequest.setNotCheckUpdate(false);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.StartPurchaseEvent message) {
        EventBus.getDefault().removeStickyEvent(message);
        // Without a helper, because billing was never set up or the activity was destroyed, the
        // request is only logged.
        if (purchaseHelper == null) {
            Timber.e("PurchaseHelper is null while trying to launch purchase process for item %s", message.productId);
            return;
        }
        try {
            // "subs" looks up the SkuDetails stored in the purchases info, and "inapp" passes the
            // product id directly. Any other item type is ignored. An IllegalStateException shows
            // a retry toast, while an async operation already in progress is only logged.
            switch (message.purchaseItemType) {
                case "subs":
                    SkuDetails skuDetails = NorranexApplication.getInstance().getPurchasesInfo().getSkuDetails(message.productId);
                    purchaseHelper.launchPurchaseFlow(this, skuDetails, this);
                    break;
                case "inapp":
                    purchaseHelper.launchPurchaseFlow(this, message.productId, 5080, this);
                    break;
            }
        } catch (IllegalStateException e) {
            Timber.e(e);
            Toast.makeText(this, "An error occured. Please try again", Toast.LENGTH_SHORT).show();
        } catch (PurchaseHelper.IabAsyncInProgressException e) {
            Timber.e(e);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BusMessages.NeedNorranexSubscription event) {
        Config config = NorranexApplication.getConfig();
        if (config == null) {
            return;
        }
        int navBarColor = config.getAppTheme().getNavBarColor();
        int userId = NorranexApplication.getInstance().getUserInfo().getID();
        String ownerId = config.getUserId();
        // isOwnApp is true when the signed-in user's id, as a string, equals the config's user id.
        // The owner's phone and email are null when there is no owner info.
        boolean isOwnApp = String.valueOf(userId).equals(ownerId);
        Config.OwnerInfo ownerInfo = config.getOwnerInfo();
        NorranexSubscriptionsDialogFragment dialogFragment =
                NorranexSubscriptionsDialogFragment.newInstance(ownerInfo != null ? ownerInfo.phone : null,
                        ownerInfo != null ? ownerInfo.email : null,
                        navBarColor,
                        isOwnApp);
        dialogFragment.show(getFragmentManager(), NorranexSubscriptionsDialogFragment.TAG);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BusMessages.NeedIapSubscription event) {
        showIapSubscriptionsDialog(event.callerControlId);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final BusMessages.NewVersionAppEvent newVersionAppEvent) {
        // Removing by class clears any sticky NewVersionAppEvent, not only this instance.
        EventBus.getDefault().removeStickyEvent(BusMessages.NewVersionAppEvent.class);
        // Cancels the notification with id 100, then builds a load request that marks the update
        // state as 1, selects the branch and keeps update checks on.
        Utils.cancelNotification(this, 100);
        AppLoadRequest appLoadRequest = new AppLoadRequest(newVersionAppEvent.appId, newVersionAppEvent.appBranch);
        appLoadRequest.setUpdateState(1);
        appLoadRequest.setBranchSelected(true);
        appLoadRequest.setNotCheckUpdate(false);
        // Any update dialog still showing is dismissed, so only one is on screen. The new dialog
        // cannot be cancelled by tapping outside it; only its buttons close it.
        if (updateAppDialog != null && updateAppDialog.isShowing()) {
            updateAppDialog.dismiss();
        }
        updateAppDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(Utils.getLocalString(this, "refreshNotificationAlertMessage",
                        R.string.refreshNotificationAlertMessage, newVersionAppEvent.appName))
                .setMessage(Utils.getLocalString(this, "refreshNotificationDialogMessage",
                        R.string.refreshNotificationDialogMessage, newVersionAppEvent.appName))
                .setPositiveButton(R.string.okButtonNewVersionAppNotification, (dialog, which) -> {
                    dialog.dismiss();
                    restartAppToNewVersion(appLoadRequest);
                })
                .setNegativeButton(Utils.getLocalString(this, "cancelButton", R.string.cancelButton),
                        (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void restartAppToNewVersion(AppLoadRequest appLoadRequest) {
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        if (appModule != null) {
            // The restarter's forceStart builds an intent for the given load request; this
            // activity then finishes so the new instance replaces it.
            Intent intent = appModule.getAppRestarter().forceStart(this, appLoadRequest);

            startActivity(intent);
            finish();
        } else {
            Timber.e("AppModule is null");
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.ChangeTab changeTabMessage) {
        // Routed through onTabChanged, so a tab-change event behaves the same as a tap on the tab
        // bar.
        EventBus.getDefault().removeStickyEvent(changeTabMessage);
        onTabChanged(changeTabMessage.tabId);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final BusMessages.OAuthRegistrationEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        // The OAuth dialog is shown for the event's data source. A result of success, completion
        // without a value, or an error is handled by the three callbacks below.
        OAuthHelper.showOAuthDialog(new WeakReference<>(this), event.datasourceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableMaybeObserver<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        // Signed in: the offline submit service is restarted so the task is sent
                        // again.
                        startOfflineSubmitService();
                    }

                    @Override
                    public void onComplete() {
                        // The dialog was closed: the pending submission task is dropped.
                        SubmitUtils.removeFormSubmissionTask(TabBottomAppActivity.this, event.submitTaskRecordId);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the submission task is left as it is and only a localized toast
                        // is shown.
                        Toast.makeText(TabBottomAppActivity.this,
                                Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    //endregion

    @Override
    public void onTransactionCompleted() {
        // Runs after each form transaction and once from renderApp. It tells the navigation
        // presenter whether the current tab is showing its first form, so navigation and the
        // action bar can change with form depth.
        ActionBarPresenter actionBarPresenter = NorranexApplication.getInstance().getAppModule().getActionBarPresenter();
        FormManager manager = NorranexApplication.getFormManager();
        boolean firstFormForTab = manager.isFirstFormForTab(manager.getCurrentTab());
        navigationPresenter.applyNavigation(this, actionBarPresenter, firstFormForTab);
    }

    private void showIapSubscriptionsDialog(String callerControlId) {
        // Only subscriptions the user does not already own are offered, looked up under the keys
        // "monthly" and "yearly"; a key missing from the map passes null to the dialog.
        PurchasesInfo purchasesInfo = NorranexApplication.getInstance().getPurchasesInfo();
        Config config = NorranexApplication.getConfig();
        if (config == null) {
            return;
        }
        PurchaseConfig purchaseConfig = config.getPurchaseConfig();
        // The dialog is skipped when there is no config or no purchase config.
        if (purchaseConfig == null) {
            return;
        }
        Map<String, SkuDetails> skusNotOwned = purchaseHelper.subscriptionsNotOwnedUser(purchasesInfo, purchaseConfig);
        int navBarColor = config.getAppTheme().getNavBarColor();
        Config.OwnerInfo ownerInfo = config.getOwnerInfo();
        IapSubscriptionsDialogFragment dialogFragment =
                IapSubscriptionsDialogFragment.newInstance(ownerInfo != null ? ownerInfo.phone : null,
                        ownerInfo != null ? ownerInfo.email : null,
                        callerControlId,
                        navBarColor,
                        skusNotOwned.get("monthly"),
                        skusNotOwned.get("yearly"));
        dialogFragment.show(getFragmentManager(), IapSubscriptionsDialogFragment.TAG);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.ChangeUnfinishedSubmissions event) {
        // Forwarded only when the main fragment is a FormFragment; otherwise the event is ignored.
        Fragment f = getFragmentManager().findFragmentByTag("mainFragment");
        if (f instanceof FormFragment) {
            ((FormFragment) f).notifyUnfinishedSubmissionsChanged();
        }
    }

    /**
     * Progress state changes from the preload manager are ignored here; only offline state changes
     * are handled.
     */
    @Override
    public void onProgressStateChanged(boolean state) {}
}
