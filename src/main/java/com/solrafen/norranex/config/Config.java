/*
 * Holds the app's configuration in one mutable object: plain settings, nested settings objects,
 * data sources, tabs, and two registries of controls keyed by ID. The constructor creates the font
 * set, button list, tab list and both control maps, so adding and looking up controls works at
 * once. The data source map and most settings objects stay null until their setters run. Control
 * lookup checks the static control map first, then builds from the dynamic control map, passing
 * this Config to the builder. Getters return the live collections, so callers that change them
 * change this Config's state.
 */
package com.solrafen.norranex.config;

import android.util.SparseArray;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NavigationButton;
import com.solrafen.norranex.config.controls.dynamic.DynamicControl;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.iap.InterstitialAdSettings;
import com.solrafen.norranex.iap.PurchaseConfig;
import com.solrafen.norranex.network.amazon.AmazonConfiguration;
import com.solrafen.norranex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class Config {

    /**
     * Two public contact fields; the constructor is package-private, so only classes in this
     * package can create one, and getOwnerInfo returns null until setOwnerInfo runs.
     */
    public static class OwnerInfo {
        public String email;
        public String phone;

        OwnerInfo() {
        }
    }

    /**
     * Public mutable fields defaulting to 0, false and an empty string; Config creates one
     * instance up front, so getPopupMessageSettings never returns null unless the field is
     * replaced.
     */
    public static class PopupMessageSettings {
        public int rateshowCondition = 0;
        public boolean useCustomStoreUrl = false;
        public String customStoreUrl = "";
        public int signupShowCondition = 0;
    }

    /**
     * Returns a fixed 13.0f; no field or setter in this class changes it.
     */
    public float getInitTextSize() {
        return 13.0f;
    }

    /**
     * Static map from an int key to a control file name, shared by every Config and filled once by
     * the static block when the class loads. Keys with no entry, such as 1 or 2, make get return
     * null. The map is public and mutable, so any caller can add or replace entries for all
     * instances.
     */
    public static final SparseArray<String> configFiles = new SparseArray<>();

    static {
        configFiles.put(0, "control.bin");
        configFiles.put(3, "control-smartphone.bin");
        configFiles.put(4, "control-tablet.bin");
    }

    private String appId = "";
    private String appName = "";
    private String userId;
    private String appVersion = "";
    /**
     * Defaults to "en"; this class has a setter for it but no getter.
     */
    private String language = "en";
    private String requestProcessorUrl = "";
    private String fontsUrl;
    private String appState = "";
    private boolean forceUpdate = false;
    private String[] registrationTypes;
    private boolean hasFavoritesTab;
    /**
     * Both first-tab flags default to true, so the buttons show unless a setter turns them off.
     */
    private boolean showSettingsButtonOnFirstTab = true;
    private boolean showLoginButtonOnFirstTab = true;
    private InterstitialAdSettings interstitialAdSettings;

    private boolean webViewExist = false;

    private String defaultLoginFormId;
    private String defaultSignUpFormId;

    private String memberType;

    private String autoUpdateFormId;

    private String backButtonFunction;

    private int appDbId;

    /**
     * Maps a mime type to a control ID; it stays null until setControlsForDocImport, and
     * getDefaultControlForMimeType allows for that.
     */
    private HashMap<String, String> controlsForDocImport;

    private OwnerInfo ownerInfo;

    private PurchaseConfig purchaseConfig;
    private PaymentSettings paymentSettings;

    private PopupMessageSettings popupMessageSettings = new PopupMessageSettings();

    private NavigationSettings navigationSettings;

    private CanvasSettings canvasSettings;

    private List<NavigationButton> navigationButtons;

    private AppTheme appTheme;

    /**
     * A HashSet, so adding a font name twice keeps one copy and iteration order is not defined.
     */
    private Set<String> fonts = new HashSet<>();

    /**
     * Keyed by data source ID and null until setDataSources; getDataSourceById allows for null,
     * but getSQLRemoteDatasource expects the map to be set.
     */
    private Map<Integer, DataSource> dataSources;

    private List<Control> tabs;

    /**
     * Static controls by ID; a later add with the same ID replaces the earlier one.
     */
    private Map<String, Control> controlMap;

    /**
     * Dynamic control builders by ID; the first add for an ID is kept and later ones are only
     * logged.
     */
    private Map<String, DynamicControl> dynamicControls;

    private AmazonConfiguration amazonConfiguration;

    private boolean useCookie;

    /**
     * Seeds the fonts with two defaults and creates the collections that add methods write to;
     * dataSources is left null.
     */
    public Config() {
        fonts.add("Verdana");
        fonts.add("Tahoma");
        navigationButtons = new ArrayList<>();
        controlMap = new HashMap<>();
        dynamicControls = new HashMap<>();
        tabs = new ArrayList<>();
    }

    /**
     * No setter exists; callers add buttons by changing this returned list.
     */
    public List<NavigationButton> getNavigationButtons() {
        return navigationButtons;
    }

    public void setAppTheme(AppTheme appTheme) {
        this.appTheme = appTheme;
    }

    public AppTheme getAppTheme() {
        return appTheme;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getRequestProcessorUrl() {
        return requestProcessorUrl;
    }

    public void setRequestProcessorUrl(String requestProcessorUrl) {
        this.requestProcessorUrl = requestProcessorUrl;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppState() {
        return appState;
    }

    public void setAppState(String appState) {
        this.appState = appState;
    }

    public boolean getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String[] getRegistrationTypes() {
        return registrationTypes;
    }

    public void setRegistrationTypes(String[] registrationTypes) {
        this.registrationTypes = registrationTypes;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public boolean isHasFavoritesTab() {
        return hasFavoritesTab;
    }

    public Map<Integer, DataSource> getDataSources() {
        return dataSources;
    }

    /**
     * Stores the given map itself, so later changes the caller makes to that map are seen here.
     */
    public void setDataSources(Map<Integer, DataSource> dataSources) {
        this.dataSources = dataSources;
    }

    /**
     * Builds a new HashMap on each call with only the sources whose common settings report a
     * custom select command. For example, sources {1: custom, 2: not custom} give {1}. The caller
     * owns the result, so changing it does not touch dataSources.
     */
    public HashMap<Integer, DataSource> getSQLRemoteDatasource() {
        HashMap<Integer, DataSource> ds = new HashMap<>();
        for (Map.Entry<Integer, DataSource> entry : dataSources.entrySet()) {
            if (entry.getValue().getCommonSettings().isHasCustomSelectCommand()) {
                ds.put(entry.getKey(), entry.getValue());
            }
        }
        return ds;
    }

    /**
     * Returns null in two cases: when no map has been set, which is silent, and when the ID is
     * missing, which logs an error. The int is boxed to look up the Integer key.
     */
    public DataSource getDataSourceById(int datasourceId) {
        if (dataSources == null) return null;
        DataSource dataSource = dataSources.get(datasourceId);
        if (dataSource == null) {
            Timber.e("Can't find DataSource with id = " + datasourceId);
        }
        return dataSource;
    }


    public boolean isShowSettingsButtonOnFirstTab() {
        return showSettingsButtonOnFirstTab;
    }

    public boolean isShowLoginButtonOnFirstTab() {
        return showLoginButtonOnFirstTab;
    }

    public String getBackButtonFunction() {
        return backButtonFunction;
    }

    public void setBackButtonFunction(String backButtonFunction) {
        this.backButtonFunction = backButtonFunction;
    }

    /**
     * Static controls win: the dynamic builder runs only when controlMap has no entry for the ID,
     * and null comes back when neither map has it. The cast to T is unchecked, so if the caller
     * asks for the wrong subtype the ClassCastException happens at the call site, not here.
     */
    public <T extends Control> T getControlById(String id) {
        Control control = controlMap.get(id);
        if (control != null) {
            //noinspection unchecked
            return (T) control;
        }
        DynamicControl dynamicControl = dynamicControls.get(id);
        if (dynamicControl != null) {
            @SuppressWarnings("unchecked")
            T builtControl = (T) dynamicControl.getControl(this);
            return builtControl;
        }
        return null;
    }

    /**
     * The duplicate is logged before put, while get still returns the earlier control, so the log
     * shows both the new and the old entry.
     */
    public void addControlToControlMap(Control control) {
        if (controlMap.containsKey(control.getControlId())) {
            //  DO NOT REPLACE IT SO DANGEROUSLY BECAUSE ONLY THE LAST CONTROL WITH THE SAME ID WILL REMAIN
            logControlIdCopy(control, controlMap.get(control.getControlId()));
        }
        controlMap.put(control.getControlId(), control);
    }

    /**
     * Catches any exception from building the log text, so a failure while describing a control
     * cannot stop addControlToControlMap from storing it.
     */
    private void logControlIdCopy(Control newControl, Control prevControl) {
        try {
            Timber.e("Control ID copy. New control: " + LogUtils.makeLogInfoForControl(newControl) + "\t" +
                    "Prev control: " + LogUtils.makeLogInfoForControl(prevControl));
        } catch (Exception e) {
            Timber.e(e, "Control ID copy. Error: " + e.getMessage());
        }
    }

    /**
     * Duplicates work the other way from addControlToControlMap: the first builder registered for
     * an ID stays and the new one is dropped after logging.
     */
    public void addDynamicControl(String id, DynamicControl dynamicControl) {
        if (!dynamicControls.containsKey(id)) {
            dynamicControls.put(id, dynamicControl);
        } else {
            Timber.e("Dynamic control ID copy " + dynamicControl);
        }
    }

    /**
     * Live map of static controls only; dynamic controls are not in it, so use getControlById to
     * reach those as well.
     */
    public Map<String, Control> getControlMap() {
        return controlMap;
    }

    public String getUserId() {
        return userId;
    }

    public String getFontsUrl() {
        return fontsUrl;
    }

    public void setFontsUrl(String fontsUrl) {
        this.fontsUrl = fontsUrl;
    }

    public int getAppDbId() {
        return appDbId;
    }

    public void setAppDbId(int appDbId) {
        this.appDbId = appDbId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public NavigationSettings getNavigationSettings() {
        return navigationSettings;
    }

    public void setNavigationSettings(NavigationSettings navigationSettings) {
        this.navigationSettings = navigationSettings;
    }

    public CanvasSettings getCanvasSettings() {
        return canvasSettings;
    }

    public void setCanvasSettings(CanvasSettings canvasSettings) {
        this.canvasSettings = canvasSettings;
    }

    /**
     * Returns null when no import map has been set or when the mime type has no entry.
     */
    public String getDefaultControlForMimeType(String mimeType) {
        if (controlsForDocImport != null && controlsForDocImport.containsKey(mimeType)) {
            return controlsForDocImport.get(mimeType);
        }
        return null;
    }

    public String getDefaultLoginFormId() {
        return defaultLoginFormId;
    }

    public String getDefaultSignUpFormId() {
        return defaultSignUpFormId;
    }

    /**
     * The same list addTab appends to, in the order the tabs were added.
     */
    public List<Control> getTabs() {
        return tabs;
    }

    public Set<String> getFonts() {
        return fonts;
    }

    /**
     * Still adds to the live font set; a name that is already there has no effect.
     */
    @Deprecated
    public void addFont(String font) {
        fonts.add(font);
    }

    public InterstitialAdSettings getInterstitialAdSettings() {
        return interstitialAdSettings;
    }

    public PurchaseConfig getPurchaseConfig() {
        return purchaseConfig;
    }

    public void setPurchaseConfig(PurchaseConfig purchaseConfig) {
        this.purchaseConfig = purchaseConfig;
    }


    public PopupMessageSettings getPopupMessageSettings() {
        return popupMessageSettings;
    }

    public PaymentSettings getPaymentSettings() {
        return paymentSettings;
    }

    public boolean isWebViewExist() {
        return webViewExist;
    }

    public void setAutoUpdateFormId(String autoUpdateFormId) {
        this.autoUpdateFormId = autoUpdateFormId;
    }

    public String getAutoUpdateFormId() {
        return autoUpdateFormId;
    }

    public AmazonConfiguration getAmazonConfiguration() {
        return amazonConfiguration;
    }

    public OwnerInfo getOwnerInfo() {
        return ownerInfo;
    }

    public void setInterstitialAdSettings(InterstitialAdSettings interstitialAdSettings) {
        this.interstitialAdSettings = interstitialAdSettings;
    }

    public void setOwnerInfo(OwnerInfo ownerInfo) {
        this.ownerInfo = ownerInfo;
    }

    public void setPaymentSettings(PaymentSettings paymentSettings) {
        this.paymentSettings = paymentSettings;
    }

    public void setHasFavoritesTab(boolean hasFavoritesTab) {
        this.hasFavoritesTab = hasFavoritesTab;
    }

    public void setShowSettingsButtonOnFirstTab(boolean showSettingsButtonOnFirstTab) {
        this.showSettingsButtonOnFirstTab = showSettingsButtonOnFirstTab;
    }

    public void setShowLoginButtonOnFirstTab(boolean showLoginButtonOnFirstTab) {
        this.showLoginButtonOnFirstTab = showLoginButtonOnFirstTab;
    }

    public void setAmazonConfiguration(AmazonConfiguration amazonConfiguration) {
        this.amazonConfiguration = amazonConfiguration;
    }

    public void setWebViewExist(boolean webViewExist) {
        this.webViewExist = webViewExist;
    }

    /**
     * Appends without checking for duplicates, so the same control added twice shows up twice in
     * getTabs.
     */
    public void addTab(Control tabControl) {
        tabs.add(tabControl);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDefaultLoginFormId(String defaultLoginFormId) {
        this.defaultLoginFormId = defaultLoginFormId;
    }

    public void setDefaultSignUpFormId(String defaultSignUpFormId) {
        this.defaultSignUpFormId = defaultSignUpFormId;
    }

    /**
     * Keeps the caller's HashMap itself rather than a copy.
     */
    public void setControlsForDocImport(HashMap<String, String> controlsForDocImport) {
        this.controlsForDocImport = controlsForDocImport;
    }

    public boolean isUseCookie() {
        return useCookie;
    }

    public void setUseCookie(boolean useCookie) {
        this.useCookie = useCookie;
    }
}
