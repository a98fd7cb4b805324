/*
 * Builds one navigation-tab control from a tab's JSON description and registers the controls it
 * creates with the shared Config. jsonToTab first fills a NorranexButton with the fields shared by
 * all tabs: ads, title, font, id, image, name, user types and formula visibility. It then switches
 * on tabType. Most types build a full-screen inner control that takes the configured id, give the
 * outer tab a fresh guid, register the inner control and attach it. Other types replace the tab
 * with a subclass or delegate to the nearby, advanced and form parsers. Every non-null result is
 * marked as a tab view.
 */
package com.solrafen.norranex.config.parsers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserTypeSettings;
import com.solrafen.norranex.config.controls.AdSettings;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.config.controls.CommunityControl;
import com.solrafen.norranex.config.controls.CommunityQuestionControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.CustomButton;
import com.solrafen.norranex.config.controls.DrawingButton;
import com.solrafen.norranex.config.controls.FavoritesControl;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.config.controls.LogoutButton;
import com.solrafen.norranex.config.controls.MapNearbyControl;
import com.solrafen.norranex.config.controls.NearbyButton;
import com.solrafen.norranex.config.controls.NearbyNoCategoriesButton;
import com.solrafen.norranex.config.controls.NotificationItemControl;
import com.solrafen.norranex.config.controls.NotificationsControl;
import com.solrafen.norranex.config.controls.PDFViewerControl;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.QRScannerButton;
import com.solrafen.norranex.config.controls.RSSReaderButton;
import com.solrafen.norranex.config.controls.ScannerDetailControl;
import com.solrafen.norranex.config.controls.SearchButton;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalFormControl;
import com.solrafen.norranex.config.controls.VideoButton;
import com.solrafen.norranex.config.controls.dynamic.RSSItemControl;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TabParser {

    /**
     * Returns null when tabType is absent. Several keys are read without a null check, such as
     * tabId, tabName and per-type keys like searchType or qrCodeContent, so a missing one ends in
     * a NullPointerException rather than a default.
     */
    public static Control jsonToTab(JsonObject jval, Gson gson, Config config) {
        if (jval.has("tabType")) {
            final String type = jval.get("tabType").getAsString();
            NorranexButton tab = new NorranexButton();
            AdSettings adControlProperties = AdSettings.parse(jval);
            tab.setAdSettings(adControlProperties);
            // Every tab starts as an image button; the wrapping cases set FULL_SCREEN on their
            // inner control, not on the tab.
            tab.setControlType(ControlType.BUTTON_IMAGE);
            final JsonElement initNavigationBarTitle = jval.get("initNavigationBarTitle");
            // initNavigationBarTitle wins over title when present; with neither key, getAsString
            // is called on null and throws.
            tab.setTitle((initNavigationBarTitle == null ? jval.get("title") : initNavigationBarTitle).getAsString());
            final JsonElement customFont = jval.get("customFont");
            if (customFont != null) {
                String fontName = customFont.getAsString();
                tab.setCustomFontName(fontName);
                // Besides being set on the tab, the font name is passed to config.addFont, so
                // config hears of every font a tab uses.
                config.addFont(fontName);
            }
            // tabId is required and sets the id first, then an optional controlId overrides it.
            // For example, tabId "t1" with controlId "c9" gives "c9".
            tab.setControlId(jval.get("tabId").getAsString());
            if (jval.get("controlId") != null) {
                tab.setControlId(jval.get("controlId").getAsString());
            }

            JsonElement tabImageUrl = jval.get("tabImageUrl");
            if (tabImageUrl != null) {
                tab.setImageUrl(tabImageUrl.getAsString());
            } else {
                // A tab without tabImageUrl gets a fixed placeholder image URL.
                tab.setImageUrl("http://storage.apphost.example/temp/app.png");
            }

            tab.setName(jval.get("tabName").getAsString());

            // url is read once here and used by the RssReader, PDFViewerTab and Browser cases;
            // only RssReader fails when it is absent.
            JsonElement url = jval.get("url");
            tab.setControlTypeConfig(type);

            JsonElement allowedUserTypesJson = jval.get("allowedUserTypes");
            if (allowedUserTypesJson != null) {
                // allowedUserTypes must be a JSON array when present; when absent, the tab's
                // allowed user types are left untouched.
                UserTypeSettings list = UserTypeSettings.GetSettingsFromJson(allowedUserTypesJson.getAsJsonArray());
                tab.setAllowedUserTypes(list);
            }
            JsonElement permissionOption = jval.get("permissionOption");
            // Formula visibility applies only when permissionOption is exactly "formula".
            // formulaType "show" keeps the formula as is, any other value marks it inverted, and
            // viewingFormula is then required.
            if (permissionOption != null && "formula".equals(permissionOption.getAsString())) {
                Formula formula = new Formula();
                if ("show".equals(jval.get("formulaType").getAsString())) {
                    formula.setInverted(false);
                } else {
                    formula.setInverted(true);
                }
                formula.setFormula(jval.get("viewingFormula").getAsString());
                tab.setViewingFormula(formula);
            }

            // dataSource is required by Nearby and NearbyNoCategories; camera is read only by
            // QRScanner.
            JsonElement dataSource = jval.get("dataSource");
            JsonElement camera = jval.get("camera");
            switch (type) {
                case "Nearby":
                    // The inner control is built with the configured id before the tab's id is
                    // replaced by a guid. Swapping these two lines would give the inner control
                    // the guid instead. The same order recurs in the wrapping cases below.
                    NearbyButton nearbyTab = new NearbyButton(tab.getControlId());
                    tab.setControlId(Utils.guid());
                    nearbyTab.setDataSource(dataSource.getAsString());
                    nearbyTab.setControlType(ControlType.FULL_SCREEN);
                    // The detail control is fetched from config by a fixed id, so what it gets
                    // depends on what config holds at this point in parsing.
                    nearbyTab.setControl(config.getControlById("nearby-bisiness-list"));
                    config.addControlToControlMap(nearbyTab);
                    tab.setControl(nearbyTab);
                    break;
                case "Map":
                    // NearbyParser builds the map control from the tab and its current id, and the
                    // tab keeps that id because no guid is assigned in this case.
                    MapNearbyControl mapControl = NearbyParser.parse(jval, tab, tab.getControlId(), tab.getTitle(), null, config);
                    config.addControlToControlMap(mapControl);
                    tab.setControl(mapControl);
                    break;
                case "NearbyNoCategories":
                    NearbyNoCategoriesButton nearbyNoCategoriesButton = new NearbyNoCategoriesButton(tab.getControlId());
                    tab.setControlId(Utils.guid());
                    nearbyNoCategoriesButton.setDataSource(dataSource.getAsString());
                    JsonElement searchText = jval.get("searchText");
                    if (searchText != null) {
                        nearbyNoCategoriesButton.setSearchText(searchText.getAsString());
                    }
                    // Here forceResultMatch feeds the exclude-from-search setting, while the
                    // Search case feeds the same key into setForceResultMatch.
                    JsonElement excludeFromSearchElement = jval.get("forceResultMatch");
                    if (excludeFromSearchElement != null) {
                        nearbyNoCategoriesButton.setExcludeFromSearch(excludeFromSearchElement.getAsString());
                    }
                    nearbyNoCategoriesButton.setControlType(ControlType.FULL_SCREEN);
                    nearbyNoCategoriesButton.setControl(config.getControlById("nearby-item"));
                    config.addControlToControlMap(nearbyNoCategoriesButton);
                    tab.setControl(nearbyNoCategoriesButton);
                    break;
                case "Search":
                    SearchButton searchTab = new SearchButton(tab.getControlId());
                    tab.setControlId(Utils.guid());
                    JsonElement findDestinationText = jval.get("findDestinationText");
                    if (findDestinationText != null) {
                        searchTab.setFindDestinationText(findDestinationText.getAsString());
                    }
                    JsonElement forceResultMatchElement = jval.get("forceResultMatch");
                    if (forceResultMatchElement != null) {
                        searchTab.setForceResultMatch(forceResultMatchElement.getAsString());
                    }
                    JsonElement searchRestrictionText = jval.get("searchRestrictionText");
                    if (searchRestrictionText != null) {
                        searchTab.setSearchRestrictionText(searchRestrictionText.getAsString());
                    }
                    // searchType is required; it also decides which detail control is attached
                    // below.
                    searchTab.setSearchType(jval.get("searchType").getAsString());
                    JsonElement showOnlineSwitch = jval.get("showOnlineSwitch");
                    if (showOnlineSwitch != null) {
                        searchTab.setShowOnlineSwitch(showOnlineSwitch.getAsString());
                    }
                    JsonElement showSearchBar = jval.get("showSearchBar");
                    if (showSearchBar != null) {
                        searchTab.setShowSearchBar(showSearchBar.getAsString());
                    }
                    JsonElement websiteUrl = jval.get("websiteUrl");
                    if (websiteUrl != null) {
                        searchTab.setWebsiteUrl(websiteUrl.getAsString());
                    }
                    searchTab.setControlType(ControlType.FULL_SCREEN);
                    // Only the exact string "business" uses nearby-item. Any other search type,
                    // including "Business" with a capital letter, uses web-item.
                    if (("business").equals(searchTab.getSearchType())) {
                        searchTab.setControl(config.getControlById("nearby-item"));
                    } else {
                        searchTab.setControl(config.getControlById("web-item"));
                    }
                    config.addControlToControlMap(searchTab);
                    tab.setControl(searchTab);
                    break;
                case "Favorites":
                    FavoritesControl favorites = new FavoritesControl(tab.getControlId());
                    tab.setControlId(Utils.guid());
                    // Sets a config-wide flag that a favorites tab exists; nothing here clears it.
                    config.setHasFavoritesTab(true);
                    favorites.setControlType(ControlType.FULL_SCREEN);
                    favorites.setControl(config.getControlById("nearby-item"));
                    config.addControlToControlMap(favorites);
                    tab.setControl(favorites);
                    break;
                case "QRCode":
                    // a copy of the tab with a new id wraps the scanner detail, which keeps the original id
                    NorranexButton qr = new NorranexButton(tab);

                    ScannerDetailControl qrButton = new ScannerDetailControl(tab.getControlId());
                    qrButton.setControlType(ControlType.FULL_SCREEN);
                    qr.setControlId(Utils.guid());
                    qr.setControl(qrButton);

                    // qrCodeContent and qrCodeImageUrl are both required.
                    qrButton.setQrCodeContent(jval.get("qrCodeContent").getAsString());
                    qrButton.setQrCodeImageUrl(jval.get("qrCodeImageUrl").getAsString());
                    // Front camera turns on when the useFrontCamera key is present at all,
                    // whatever its value, so false or 0 also give true.
                    qrButton.setUseFrontCamera(jval.get("useFrontCamera") == null ? false : true);

                    config.addControlToControlMap(qrButton);
                    // The copy replaces the tab, so the returned control is qr, not the object
                    // built before the switch.
                    tab = qr;
                    break;
                case "QRScanner":
                    QRScannerButton qrScannerButton = new QRScannerButton(tab.getControlId());
                    tab.setControlId(Utils.guid());
                    qrScannerButton.setControlType(ControlType.FULL_SCREEN);
                    // All three keys are required, and each counts as true only when its string
                    // form is exactly "1". A JSON number 1 reads as "1" and is true, while "true"
                    // is false.
                    qrScannerButton.setLoadQRCodeList("1".equals(jval.get("loadQRCodeList").getAsString()));
                    qrScannerButton.setShowScanButton("1".equals(jval.get("showScanButton").getAsString()));
                    qrScannerButton.setNotShowActions("1".equals(jval.get("notShowActions").getAsString()));
                    config.addControlToControlMap(qrScannerButton);
                    qrScannerButton.setControl(config.getControlById("scanner-detail"));
                    if (camera != null) {
                        // The front camera is used only when camera is exactly "front"; an absent
                        // camera leaves the button's own default.
                        qrScannerButton.setUseFrontCamera("front".equals(camera.getAsString()));
                    }
                    tab.setControl(qrScannerButton);
                    break;
                case "RssReader":
                    RSSReaderButton rssReaderButton = new RSSReaderButton(tab.getControlId());
                    // The reader copies the tab title, and url is required here; it throws when
                    // absent.
                    rssReaderButton.setTitle(tab.getTitle());
                    tab.setControlId(Utils.guid());
                    rssReaderButton.setControlType(ControlType.FULL_SCREEN);
                    rssReaderButton.setUrl(url.getAsString());
                    // Each RSS reader tab creates a fresh item control and hands it to config
                    // under the same fixed key, rss-item-control.
                    RSSItemControl rssItem = new RSSItemControl("rss-item-control");
                    rssItem.setControlType(ControlType.FULL_SCREEN);
                    config.addDynamicControl("rss-item-control", rssItem);
                    config.addControlToControlMap(rssReaderButton);
                    tab.setControl(rssReaderButton);
                    break;
                case "AdvancedListTab":
                case "FormReportListTab":
                case "CalendarTab":
                case "AdvancedGalleryTab":
                case "AdvancedMapTab":
                    // These types are built entirely by AdvancedControlParser, and whatever it
                    // returns becomes the tab.
                    tab = AdvancedControlParser.parse(type, jval, tab, gson, config);
                    break;
                case "Drawing":
                    DrawingButton drawingButton = new DrawingButton(tab.getControlId());
                    tab.setControlId(Utils.guid());
                    drawingButton.setControlType(ControlType.FULL_SCREEN);
                    config.addControlToControlMap(drawingButton);
                    tab.setControl(drawingButton);
                    break;
                case "Logout":
                    LogoutButton logoutButton = new LogoutButton(tab.getControlId());
                    tab.setControlId(Utils.guid());
                    logoutButton.setTitle(tab.getTitle());
                    if (jval.get("mode") != null) {
                        logoutButton.setMode(jval.get("mode").getAsString());
                    }
                    if (jval.has("needConfirmation")) {
                        // needConfirmation counts as true only when it equals 1.
                        logoutButton.setNeedConfirmation(jval.get("needConfirmation").getAsInt() == 1);
                    }

                    JsonElement operationName = jval.get("operationName");
                    if (operationName != null) {
                        logoutButton.setOperationName(operationName.getAsString());
                    }

                    JsonElement consumerId = jval.get("consumerId");
                    // consumerId is applied only when its string is not blank, so "" or spaces
                    // skip it and "42" sets 42; a non-numeric value still throws in getAsInt.
                    if (consumerId != null && StringUtils.isNotBlank(consumerId.getAsString())) {
                        logoutButton.setConsumerId(consumerId.getAsInt());
                    }

                    config.addControlToControlMap(logoutButton);
                    tab.setControl(logoutButton);
                    break;
                case "Form":
                case "LoginFormTab":
                case "SignupFormTab":
                case "PaymentFormTab":
                case "UniversalFormTab":
                case "PDFormTab":
                    NorranexButton formTab = FormParser.parse(type, jval, tab, gson, config);
                    // A PDF form result is wrapped like the other full-screen controls, with the
                    // tab given a guid and holding the form. Any other form result replaces the
                    // tab outright and is not registered here.
                    if (formTab instanceof PdfFormControl) {
                        tab.setControlId(Utils.guid());
                        tab.setControl(formTab);
                        config.addControlToControlMap(formTab);
                        formTab.setControlType(ControlType.FULL_SCREEN);
                    } else {
                        tab = formTab;
                    }
                    break;
                case "Calculator":
                    // A calculator is a universal form built from the tab and flagged as a
                    // calculator. All of its controls go on one page, whatever any pagination
                    // value says.
                    UniversalFormControl calculatorButton = new UniversalFormControl(tab);

                    calculatorButton.setTitle(tab.getTitle());
                    calculatorButton.setCalculator(true);
                    // The array key comes from ControlProperty.CONTROLS and is required; each
                    // element must be a JSON object for ControlParser.
                    JsonArray allControl = jval.get(ControlProperty.CONTROLS).getAsJsonArray();
                    List<Control> controls = new ArrayList<>();
                    for (int j = 0; j < allControl.size(); j++) {
                        controls.add(ControlParser.parse(allControl.get(j).getAsJsonObject(), gson, config));
                    }

                    ArrayList<NorranexPage> calculatorPages = new ArrayList<>();
                    NorranexPage page = new NorranexPage();
                    page.setControls(controls);
                    calculatorPages.add(page);
                    calculatorButton.setPages(calculatorPages);
                    tab = calculatorButton;
                    break;
                case "Custom":
                    CustomButton customTab = new CustomButton(tab);
                    // PagesParser fills either pages or flat controls depending on pagination, so
                    // getControls can be null in the check below.
                    PagesParser.parse(customTab, jval, gson, config);
                    List<Control> customTabControls = customTab.getControls();
                    // When the tab holds exactly one control whose own children are exactly one
                    // VideoButton, that child list is lifted up to become the tab's controls. For
                    // example, [box[video]] becomes [video]; any other shape is kept as is.
                    if(customTabControls != null && customTabControls.size() == 1 && customTabControls.get(0).getControls() != null && customTabControls.get(0).getControls().size() == 1 && customTabControls.get(0).getControls().get(0) instanceof VideoButton) {
                        customTab.setControls(customTabControls.get(0).getControls());
                    }

                    if (jval.has("availableForSubscribersOnly")) {
                        // Only the value 1 enables subscribers-only; an absent key leaves the
                        // default.
                        customTab.setAvailableForSubscribersOnly(jval.get("availableForSubscribersOnly").getAsInt() == 1);
                    }
                    customTab.setTitle(tab.getTitle());
                    tab = customTab;
                    break;
                case "Deals":
                    NotificationsControl deals = new NotificationsControl(tab.getControlId());
                    tab.setControlId(Utils.guid());
                    deals.setControlType(ControlType.FULL_SCREEN);
                    // Each Deals tab registers a new item control under the fixed id
                    // notification-item and uses it as the detail control.
                    NorranexButton notificationItemControl = new NotificationItemControl("notification-item");
                    notificationItemControl.setControlType(ControlType.FULL_SCREEN);

                    config.addControlToControlMap(notificationItemControl);
                    deals.setControl(notificationItemControl);
                    config.addControlToControlMap(deals);
                    tab.setControl(deals);
                    break;
                case "Community":
                    CommunityControl community = new CommunityControl(tab.getControlId());
                    tab.setControlId(Utils.guid());

                    // Both explain texts are required. disableAddDiscussions is false when absent
                    // and true only for 1.
                    community.setExplainCommunityMessage(jval.get("explainCommunityMessage").getAsString());
                    community.setExplainCommunityTitle(jval.get("explainCommunityTitle").getAsString());
                    JsonElement disableAddDiscussions = jval.get("disableAddDiscussions");
                    community.setDisableAddDiscussions(disableAddDiscussions != null && disableAddDiscussions.getAsInt() == 1);

                    community.setControlType(ControlType.FULL_SCREEN);

                    config.addControlToControlMap(community);

                    NorranexButton questionItem = new CommunityQuestionControl("question-item");
                    questionItem.setControlType(ControlType.FULL_SCREEN);
                    config.addControlToControlMap(questionItem);

                    community.setControl(questionItem);
                    tab.setControl(community);
                    break;
                case "PDFViewerTab":
                    PDFViewerControl pdfViewerControl = new PDFViewerControl(tab.getControlId());
                    tab.setControlId(Utils.guid());

                    pdfViewerControl.setControlType(ControlType.FULL_SCREEN);

                    // A PDF viewer without url is still created and registered, just with no URL
                    // set.
                    if (url != null) {
                        pdfViewerControl.setUrl(url.getAsString());
                    }
                    config.addControlToControlMap(pdfViewerControl);
                    tab.setControl(pdfViewerControl);
                    break;
                case "Browser":
                    BrowserButton browserButton = new BrowserButton(tab.getControlId());

                    browserButton.setTitle(tab.getTitle());
                    browserButton.setControlType(ControlType.FULL_SCREEN);
                    if (url != null) {
                        browserButton.setUrl(url.getAsString());
                    }
                    if (jval.has("hasCookieConfirmation")) {
                        browserButton.setCookieConfirmation(jval.get("hasCookieConfirmation").getAsInt() == 1);
                    }
                    JsonElement html = jval.get("html");
                    if (html != null) {
                        browserButton.setHtml(html.getAsString());
                    }
                    JsonElement codeSource = jval.get("codeSource");
                    if (codeSource != null) {
                        browserButton.setCodeSource(codeSource.getAsString());
                    }
                    JsonElement zipFileUrl = jval.get("zipFileUrl");
                    if (zipFileUrl != null) {
                        browserButton.setZipFileUrl(zipFileUrl.getAsString());
                    }
                    JsonElement indexPath = jval.get("indexPath");
                    if (indexPath != null) {
                        browserButton.setIndexPath(indexPath.getAsString());
                    }
                    config.addControlToControlMap(browserButton);
                    // Here the guid is assigned after the browser control is built and registered,
                    // which still leaves the browser with the configured id.
                    tab.setControlId(Utils.guid());
                    tab.setControl(browserButton);
                    // Every Browser tab sets the config-wide web view flag.
                    config.setWebViewExist(true);
                    break;
                default:
                    // Unknown tab types fall through, and the bare button is returned with only
                    // the shared fields.
                    break;
            }
            // This runs after the switch, so it also marks replacement objects, such as qr, form
            // results, calculators and custom tabs, as tab views with view type 0.
            tab.setControlView(Control.ControlView.TAB);
            tab.setControlViewType(0);
            return tab;
        }
        return null;
    }
}
