/*
 * Turns the whole configuration JSON string into a Config. Global settings, purchase and
 * document-import settings, app identity fields, optional flags, data sources and the theme are
 * read first. Built-in controls are then registered, followed by each tab from TabParser together
 * with any divider after it. While the tabs are parsed, tabs that wrap a community control are
 * recorded, and at the end navigation buttons that refer to the inner community control are
 * redirected to the tab. Keys read with get(...) and no presence check are required, because a
 * missing one yields null and a NullPointerException.
 */
package com.solrafen.norranex.config.parsers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.CanvasSettings;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.NavigationSettings;
import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.config.controls.AudioPlayer;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.config.controls.CommunityControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.config.controls.MapNearbyControl;
import com.solrafen.norranex.config.controls.MoreTabControl;
import com.solrafen.norranex.config.controls.NavigationButton;
import com.solrafen.norranex.config.controls.NavigationDivider;
import com.solrafen.norranex.config.controls.NearbyBusinessListControl;
import com.solrafen.norranex.config.controls.NearbyItemControl;
import com.solrafen.norranex.config.controls.ReviewListControl;
import com.solrafen.norranex.config.controls.ScannerDetailControl;
import com.solrafen.norranex.config.controls.SignUpControl;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.iap.InterstitialAdSettings;
import com.solrafen.norranex.iap.PurchaseConfig;
import com.solrafen.norranex.json.factories.ConfigAdapterFactory;
import com.solrafen.norranex.network.amazon.AmazonConfiguration;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ConfigParser {

    public static Config parse(String configStr) throws Exception {

        Config config = new Config();

        final JsonParser parser = new JsonParser();
        // Malformed JSON, or a top level that is not an object, fails here before anything is set
        // on the Config.
        JsonObject configJson = parser.parse(configStr).getAsJsonObject();

        // This is only a request to the runtime to collect garbage; nothing below depends on it.
        System.gc();

        // This single Gson, with the config adapter factory and null serialization, is passed on
        // to NavigationSettings, the theme and the tab parsers so they all share the same
        // adapters.
        final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new ConfigAdapterFactory()).serializeNulls().create();

        // Parse app configuration settings
        config.setCanvasSettings(gson.fromJson(configJson.getAsJsonObject("canvasSettings"), CanvasSettings.class));
        config.setNavigationSettings(NavigationSettings.fromJson(configJson, gson));

        JsonObject interstitialAds = configJson.getAsJsonObject("interstitialAds");
        if (interstitialAds != null) {
            config.setInterstitialAdSettings(gson.fromJson(interstitialAds, InterstitialAdSettings.class));
        }

        JsonObject popupSettings = configJson.getAsJsonObject("popupMessagesSettings");
        if (popupSettings != null) {
            // Once popupMessagesSettings is present, all four keys are required. The values are
            // written straight into the object returned by getPopupMessageSettings.
            config.getPopupMessageSettings().rateshowCondition = popupSettings.get("rateShowCondition").getAsInt();
            config.getPopupMessageSettings().useCustomStoreUrl = popupSettings.get("useCustomStoreUrl").getAsInt() == 1;
            config.getPopupMessageSettings().customStoreUrl = popupSettings.get("customStoreUrl").getAsString();
            config.getPopupMessageSettings().signupShowCondition = popupSettings.get("signupShowCondition").getAsInt();
        }

        if (configJson.has("paymentSettings")) {
            config.setPaymentSettings(gson.fromJson(configJson.getAsJsonObject("paymentSettings").toString(), PaymentSettings.class));
        }

        if (configJson.has("ownerInfo")) {
            config.setOwnerInfo(gson.fromJson(configJson.getAsJsonObject("ownerInfo"), Config.OwnerInfo.class));
        }

        if (configJson.has("useCookie")) {
            // As with the other numeric flags here, only 1 means true; any other integer gives
            // false.
            config.setUseCookie(configJson.get("useCookie").getAsInt() == 1);
        }

        parseInAppPurchaseConfig(config, configJson);
        parseDocumentImport(config, configJson);

        // Parse general configuration settings
        JsonElement fontsUrl = configJson.get("fontsUrl");
        if (fontsUrl != null) config.setFontsUrl(fontsUrl.getAsString());

        // These six identity keys have no presence check, so each is required.
        config.setAppDbId(configJson.get("appDbId").getAsInt());
        config.setAppId(configJson.get("appId").getAsString());
        config.setAppVersion(configJson.get("appVersion").getAsString());
        config.setLanguage(configJson.get("language").getAsString());
        config.setRequestProcessorUrl(configJson.get("requestProcessorUrl").getAsString());
        config.setAppName(configJson.get("appName").getAsString());

        JsonElement backButtonFunction = configJson.get("backButtonFunction");
        // When backButtonFunction is absent, the stored value falls back to "Close the app".
        String backButtonFunctionVal = backButtonFunction != null ? backButtonFunction.getAsString() : "Close the app";
        config.setBackButtonFunction(backButtonFunctionVal);

        //parse amazon settings
        AmazonConfiguration amazonConfiguration =
                AmazonConfiguration.fromJson(configJson);
        config.setAmazonConfiguration(amazonConfiguration);
        if (null != configJson.get("userId")) {
            config.setUserId(configJson.get("userId").getAsString());
        }

        JsonElement appState = configJson.get("appState");
        if (appState != null) {
            config.setAppState(appState.getAsString());
        }

        JsonElement forceUpdate = configJson.get("forceUpdate");
        if (forceUpdate != null) {
            config.setForceUpdate(forceUpdate.getAsInt() == 1);
        }

        JsonElement showSettingsButtonOnFirstTab = configJson.get("showSettingsButtonOnFirstTab");
        if (showSettingsButtonOnFirstTab != null) {
            config.setShowSettingsButtonOnFirstTab(showSettingsButtonOnFirstTab.getAsInt() == 1);
        }
        // The login-button flag is read from the JSON key showLogoutButtonOnFirstTab.
        JsonElement showLoginButtonOnFirstTab = configJson.get("showLogoutButtonOnFirstTab");
        if (showLoginButtonOnFirstTab != null) {
            config.setShowLoginButtonOnFirstTab(showLoginButtonOnFirstTab.getAsInt() == 1);
        }

        JsonElement dataSources = configJson.get("dataSources");
        if (dataSources != null) {
            config.setDataSources(DataSourceParser.parseDataSources(dataSources));
        }

        // Parse app theme
        AppTheme theme = new AppTheme();
        // The theme is parsed with the Config as filled so far, including any data sources set
        // above.
        theme.parseFromJson(configJson, config, gson);
        config.setAppTheme(theme);

        // Parse controls
        List<Control> additionalControls = getAdditionalControl();
        // Built-in controls with fixed ids are registered before any tab, so they are already in
        // the control map while tabs are parsed.
        for (Control control : additionalControls) {
            config.addControlToControlMap(control);
        }

        // Parse navigation and tab settings

        Map<String, String> controlsIdsToFixInNavigationButtons = new HashMap<>();


        // "tabs" is required and must be an array.
        JsonArray tabs = configJson.get("tabs").getAsJsonArray();
        for (int i = 0; i < tabs.size(); i++) {
            JsonObject tabObject = tabs.get(i).getAsJsonObject();

            // Create tab for config
            Control tab = TabParser.jsonToTab(tabObject, gson, config);
            // A tab that TabParser returns as null is skipped entirely, including its divider and
            // community check.
            if (tab == null) continue;

            config.addControlToControlMap(tab);
            config.addTab(tab);

            // If several tabs are default sign-up or login forms, the last one parsed sets the id.
            if (tab instanceof SignUpControl && ((SignUpControl) tab).isDefaultForm()) {
                config.setDefaultSignUpFormId(tab.getControlId());
            } else if (tab instanceof LoginControl && ((LoginControl) tab).isDefaultForm()) {
                config.setDefaultLoginFormId(tab.getControlId());
            }

            // The divider goes into the tab list right after its tab, but it is not added to the
            // control map.
            Control tabDivider = parseNavigationDivider(tabObject);
            if (tabDivider != null) {
                config.addTab(tabDivider);
            }

            // Maps the inner community control's id to the id of the tab that wraps it.
            if (tab.getWrappedControl() instanceof CommunityControl) {
                controlsIdsToFixInNavigationButtons.put(tab.getWrappedControl().getControlId(), tab.getControlId());
            }
        }

        //parse registration types
        JsonElement registrationTypes = configJson.get("registrationTypes");
        if (registrationTypes != null) {
            JsonArray regsArray = registrationTypes.getAsJsonArray();
            String[] regs = new String[regsArray.size()];
            for (int i = 0, sz = regsArray.size(); i < sz; i++) {
                regs[i] = regsArray.get(i).getAsString();
            }
            config.setRegistrationTypes(regs);
        }

        JsonElement memberType = configJson.get("memberType");
        if (memberType != null) {
            config.setMemberType(memberType.getAsString());
        }

        // This runs after all tabs, so the id map is complete when navigation buttons are
        // rewritten.
        fixControlsIdsForNavigationButtons(controlsIdsToFixInNavigationButtons, config);

        return config;
    }

    /**
     * Builds a PurchaseConfig from the subscriptions block and the ad-removal product keys. It is
     * stored on the Config only if one of them yields data, and a subscriptions block alone is
     * enough.
     */
    private static void parseInAppPurchaseConfig(Config config, JsonObject configJson) {
        PurchaseConfig purchaseConfig = new PurchaseConfig();
        boolean dataExist = false;
        JsonElement subscriptions = configJson.get("subscriptions");
        if (subscriptions != null) {
            JsonObject subs = subscriptions.getAsJsonObject();

            Integer maxFreeSubmissions;
            try {
                // A missing or non-numeric MaxFreeSubmissions throws inside the try and becomes
                // null, not 0.
                maxFreeSubmissions = subs.get("MaxFreeSubmissions").getAsInt();
            } catch (Exception e) {
                maxFreeSubmissions = null;
            }
            purchaseConfig.setMaxFreeSubmissions(maxFreeSubmissions);

            // FreeSubmissionsRate and products below have no fallback, so a subscriptions block
            // must contain both.
            purchaseConfig.setFreeSubmissionRate(subs.get("FreeSubmissionsRate").getAsString());

            int isEnforceRegistration;
            try {
                // A missing or unreadable enforceRegistration becomes 0, which means registration
                // is not enforced.
                isEnforceRegistration = subs.get("enforceRegistration").getAsInt();
            } catch (Exception e) {
                isEnforceRegistration = 0;
            }
            purchaseConfig.setEnforceRegistration(isEnforceRegistration == 1);

            dataExist = true;

            JsonArray productsArray = subs.get("products").getAsJsonArray();

            Map<String, PurchaseConfig.Subscription> subscriptionsMap = new HashMap<>();
            for (JsonElement productsElement : productsArray) {
                JsonObject productsObject = productsElement.getAsJsonObject();
                String rate = productsObject.get("rate").getAsString();
                // Any rate other than exactly "monthly", including "Monthly", is treated as
                // "yearly".
                String type = "monthly";
                if (!"monthly".equals(rate)) {
                    type = "yearly";
                }
                // A productIds array takes precedence, and only its first SKU is flagged true. If
                // productIds is present but not an array, no subscription is added and productId
                // is not checked. A SKU seen twice keeps only its last entry.
                if (productsObject.has("productIds")) {
                    JsonElement productIdsElement = productsObject.get("productIds");
                    if (productIdsElement.isJsonArray()) {
                        JsonArray jsonArray = productIdsElement.getAsJsonArray();
                        for (int j = 0; j < jsonArray.size(); j++) {
                            String sku = jsonArray.get(j).getAsString();
                            PurchaseConfig.Subscription subscription = new PurchaseConfig.Subscription(type, sku, j == 0);
                            subscriptionsMap.put(sku, subscription);
                        }
                    }

                } else if (productsObject.has("productId")) {
                    String sku = productsObject.get("productId").getAsString();
                    PurchaseConfig.Subscription subscription = new PurchaseConfig.Subscription(type, sku, true);
                    subscriptionsMap.put(sku, subscription);
                }
            }
            Timber.i("subscriptions: " + new GsonBuilder().create().toJson(subscriptionsMap));
            purchaseConfig.setSubscriptions(subscriptionsMap);

            if (subs.has("trialPhone")) {
                String phone = subs.get("trialPhone").getAsString();
                purchaseConfig.setPhone(phone);
            }
            if (subs.has("trialEmail")) {
                String email = subs.get("trialEmail").getAsString();
                purchaseConfig.setEmail(email);
            }

        }
        Map<String, PurchaseConfig.Product> productsMap = new HashMap<>();
        // Ad-removal products follow the same rules: in an array the first SKU is flagged true,
        // and the single adRemovalProductId is read only when the array key is absent. A non-array
        // adRemovalProductIds adds nothing and leaves dataExist unchanged.
        if (configJson.has("adRemovalProductIds")) {
            JsonElement adRemovalProductIdsElement = configJson.get("adRemovalProductIds");
            if (adRemovalProductIdsElement.isJsonArray()) {
                dataExist = true;
                JsonArray jsonArray = adRemovalProductIdsElement.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    String sku = jsonArray.get(i).getAsString();
                    PurchaseConfig.Product product = new PurchaseConfig.Product(sku, i == 0);
                    productsMap.put(sku, product);
                }
            }
        } else if (configJson.has("adRemovalProductId")) {
            dataExist = true;
            String adRemovalProductId = configJson.get("adRemovalProductId").getAsString();
            PurchaseConfig.Product product = new PurchaseConfig.Product(adRemovalProductId, true);
            productsMap.put(adRemovalProductId, product);
        }
        // The products map is always set, even when empty, but it only reaches the Config if
        // dataExist is true.
        purchaseConfig.setProducts(productsMap);

        if (dataExist) {
            config.setPurchaseConfig(purchaseConfig);
        }
    }

    /**
     * Maps each documentImport entry's mimeType to its controlId. Both keys are required in every
     * entry, and a repeated mime type keeps the last controlId.
     */
    private static void parseDocumentImport(Config config, JsonObject jsonConfig) {
        if (!jsonConfig.has("documentImport")) {
            return;
        }
        HashMap<String, String> webimportKeys = new HashMap<>();
        JsonArray configImport = jsonConfig.getAsJsonArray("documentImport");
        for (int i = 0; i < configImport.size(); i++) {
            JsonObject webImportDescriptor = configImport.get(i).getAsJsonObject();
            webimportKeys.put(webImportDescriptor.get("mimeType").getAsString(), webImportDescriptor.get("controlId").getAsString());
        }
        config.setControlsForDocImport(webimportKeys);
    }

    private static Control parseNavigationDivider(JsonObject tabObject) {
        if (!tabObject.has("showDividerAfter")) {
            return null;
        }
        String showDivider = tabObject.get("showDividerAfter").getAsString();
        // Boolean.parseBoolean accepts only "true", in any case. So a JSON true or "TRUE" adds a
        // divider, while "1" or "yes" does not.
        boolean isShouldShow = Boolean.parseBoolean(showDivider);
        if (!isShouldShow) {
            return null;
        }
        return new NavigationDivider();
    }

    /**
     * Creates built-in controls under fixed ids, each full-screen control paired with a wrapper
     * button that points at it. The nearby business list also points at the nearby item control.
     */
    private static List<Control> getAdditionalControl() {
        List<Control> result = new ArrayList<>();

        NearbyBusinessListControl nearbyBusinessList = new NearbyBusinessListControl("nearby-bisiness-list");
        nearbyBusinessList.setControlType(ControlType.FULL_SCREEN);
        result.add(nearbyBusinessList);
        NearbyItemControl nearbyItem = new NearbyItemControl("nearby-item");
        nearbyItem.setControlType(ControlType.FULL_SCREEN);
        result.add(nearbyItem);
        nearbyBusinessList.setControl(nearbyItem);
        NorranexButton nearbyItemWrapper = new NorranexButton();
        nearbyItemWrapper.setControlId("nearby-item-wrapper");
        nearbyItemWrapper.setControl(nearbyItem);
        result.add(nearbyItemWrapper);
        MapNearbyControl nearbyMapView = new MapNearbyControl("nearby-map-view");
        nearbyMapView.setControlType(ControlType.FULL_SCREEN);
        result.add(nearbyMapView);
        NorranexButton nearbyMapViewWrapper = new NorranexButton();
        nearbyMapViewWrapper.setControlId("nearby-map-view-wrapper");
        nearbyMapViewWrapper.setControl(nearbyMapView);
        result.add(nearbyMapViewWrapper);
        MoreTabControl moreTabControl = new MoreTabControl("more-tab-control");
        moreTabControl.setControlType(ControlType.FULL_SCREEN);
        result.add(moreTabControl);
        NorranexButton moreTabWrapper = new NorranexButton();
        // The "More" title is looked up from the application context with a string resource as
        // fallback, so parsing needs that context to be available.
        String title = Utils.getLocalString(NorranexApplication.getContext(), "moreTitle", R.string.moreTitle);
        moreTabWrapper.setName(title);
        moreTabWrapper.setTitle(title);
        moreTabWrapper.setControlId("more-tab-button");
        moreTabWrapper.setControl(moreTabControl);
        result.add(moreTabWrapper);
        ScannerDetailControl scannerDetailControl = new ScannerDetailControl("scanner-detail");
        scannerDetailControl.setControlType(ControlType.FULL_SCREEN);
        result.add(scannerDetailControl);
        BrowserButton webItemControl = new BrowserButton("web-item");
        webItemControl.setControlType(ControlType.FULL_SCREEN);
        result.add(webItemControl);
        NorranexButton htmlButton = new NorranexButton();
        htmlButton.setControlId("html-button");
        htmlButton.setControl(webItemControl);
        result.add(htmlButton);
        ReviewListControl reviewListControl = new ReviewListControl();
        reviewListControl.setControlId("review-list");
        reviewListControl.setControlType(ControlType.FULL_SCREEN);
        result.add(reviewListControl);
        NorranexButton reviewListButton = new NorranexButton();
        reviewListButton.setControl(reviewListControl);
        reviewListButton.setControlId("review-list-wrapper");
        result.add(reviewListButton);

        AudioPlayer audioPlayerControl = new AudioPlayer();
        audioPlayerControl.setControlId("audio-player");
        audioPlayerControl.setShowSeekBar(true);
        result.add(audioPlayerControl);


        return result;
    }

    private static void fixControlsIdsForNavigationButtons(Map<String, String> controlsIdsToFix, Config config) {
        List<NavigationButton> navigationButtons = config.getNavigationButtons();

        // Only navigation buttons whose referred id is a recorded community control id are
        // changed; all others keep their id.
        for (NavigationButton nb : navigationButtons) {
            String newControlId = controlsIdsToFix.get(nb.getReferControlId());
            if (null != newControlId)
                nb.setReferControlId(newControlId);
        }

    }
}
