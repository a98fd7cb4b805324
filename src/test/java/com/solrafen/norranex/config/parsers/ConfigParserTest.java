/*
 * Loads config/parser-mix.json from the test classpath, sometimes replaces its tabs with one
 * custom tab holding a single control through configWithControl, passes the JSON text to
 * ConfigParser.parse and inspects the resulting Config. A test application replaces the app's
 * start so that the parser can reach the application instance without the rest of the app
 * starting. The tests cover mapping every field of the mixed config, the plain-button fallback for
 * unknown control and tab types, skipping a tab that has no type, and the errors raised for a
 * missing controlType or appId.
 */
package com.solrafen.norranex.config.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.NavigationSettings;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.config.controls.CallButton;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.CustomButton;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.ExpandedNorranexPage;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.MultiTabControl;
import com.solrafen.norranex.config.controls.MultiplePhotoInput;
import com.solrafen.norranex.config.controls.NavigationButton;
import com.solrafen.norranex.config.controls.NavigationDivider;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.SubmitButton;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.config.controls.UniversalFormControl;
import com.solrafen.norranex.config.themes.TextLabelTheme;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.utils.DataSourceEnums;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Parses an app config the way the app loader does, with ConfigParser.parse on the config text.
 * The test data (config/parser-mix.json) has a custom tab with a mix of controls, a form tab with
 * a data-source action and a browser tab.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = ConfigParserTest.ParserTestApplication.class)
public class ConfigParserTest {

    /**
     * The parser reaches the app only through NorranexApplication's instance (resources and
     * localized strings); the rest of the app's start is not what these tests look at.
     */
    public static class ParserTestApplication extends NorranexApplication {
        @Override
        public void onCreate() {
            // Only the static instance is set, and super.onCreate is not called, so nothing else
            // in the application's start runs during these tests.
            instance = this;
        }
    }

    private static JsonObject loadConfigJson() throws Exception {
        try (InputStream in = ConfigParserTest.class.getClassLoader().getResourceAsStream("config/parser-mix.json")) {
            return JsonParser.parseString(IOUtils.toString(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * The test config with its tabs replaced by one custom tab holding the given control.
     */
    private static JsonObject configWithControl(String controlJson) throws Exception {
        // The file is re-read on every call, so changes made to the JSON in one test never reach
        // another.
        JsonObject config = loadConfigJson();
        JsonObject tab = JsonParser.parseString(
                "{\"tabType\": \"Custom\", \"tabId\": \"tab-1\", \"tabName\": \"One\", \"title\": \"One\", \"controls\": []}")
                .getAsJsonObject();
        // The tabs array is replaced outright, so the parsed config has only this one tab and its
        // single control.
        tab.getAsJsonArray("controls").add(JsonParser.parseString(controlJson));
        JsonArray tabs = new JsonArray();
        tabs.add(tab);
        config.add("tabs", tabs);
        return config;
    }

    @Test
    public void configWithMixedControlsParsesIntoTheirClasses() throws Exception {
        // parse takes config text, so the parsed object is turned back into a string first.
        Config config = ConfigParser.parse(loadConfigJson().toString());

        assertEquals("wo-test", config.getAppId());
        assertEquals(42, config.getAppDbId());
        assertEquals("Work Orders", config.getAppName());
        // A zero delta makes the float comparison exact.
        assertEquals(320, config.getCanvasSettings().getWidth(), 0);
        assertEquals(480, config.getCanvasSettings().getHeight(), 0);
        assertEquals(NavigationSettings.SIDE_NAVIGATION, config.getNavigationSettings().getNavigationType());
        assertEquals("header.png", config.getNavigationSettings().getHeaderImageUrl());
        assertEquals(3, config.getInterstitialAdSettings().getRandomBound());
        assertTrue(config.getInterstitialAdSettings().isShowAdsOnTabs());
        assertFalse(config.getInterstitialAdSettings().isShowAdsOnDetailViews());
        assertEquals("USD", config.getPaymentSettings().getCurrency());
        assertFalse(config.getPaymentSettings().isLiveMode());
        assertTrue(config.getPurchaseConfig().getAllProductIds().contains("remove_ads"));
        // the configured source and the built-in credit cards source
        assertTrue(config.getDataSources().containsKey(7));
        assertTrue(config.getDataSources().containsKey(-6));
        assertEquals(Color.BLUE, config.getAppTheme().getNavigationTheme().getBackgroundColor());
        assertEquals("Tahoma", config.getAppTheme().getTextLabelTheme().getFontName());

        // custom tab, the divider shown after it, the form tab, the browser tab
        List<Control> tabs = config.getTabs();
        assertEquals(4, tabs.size());
        assertTrue(tabs.get(0) instanceof CustomButton);
        assertTrue(tabs.get(1) instanceof NavigationDivider);
        assertTrue(tabs.get(2) instanceof UniversalFormControl);
        // The browser tab is checked through getWrappedControl, while the other tabs are checked
        // on the tab control itself.
        assertTrue(tabs.get(3).getWrappedControl() instanceof BrowserButton);

        List<Control> controls = tabs.get(0).getControls();
        // The indexes below follow the order of the controls in the config file.
        assertEquals(8, controls.size());

        Label label = (Label) controls.get(0);
        assertEquals("Open orders", label.getText());
        assertEquals(Color.RED, label.getColor());
        assertEquals(18, label.getFontSize(), 0);
        assertEquals(280, label.getFrame().getWidth(), 0);

        TextInput textInput = (TextInput) controls.get(1);
        assertEquals("Customer name", textInput.getPlaceHolder());
        assertEquals(DataType.TEXT, textInput.getDataType());
        assertTrue(textInput.isRequired());
        assertFalse(textInput.isScrollable());
        assertEquals(40, textInput.getMaxValue());
        assertEquals(1, textInput.getValidations().size());
        // assertSame proves that the id lookup returns the very object held in the tab's control
        // list.
        assertSame(textInput, config.getControlById("in-customer"));

        CallButton callButton = (CallButton) controls.get(2);
        assertEquals("Call office", callButton.getLabel());

        AdvancedLabel advancedLabel = (AdvancedLabel) controls.get(3);
        assertEquals("Due today", advancedLabel.getText());
        assertEquals(1, advancedLabel.getAlignment());
        assertEquals(2, advancedLabel.getLines());
        assertTrue(advancedLabel.isHtml());
        TextLabelTheme labelTheme = advancedLabel.getTextLabelTheme();
        assertEquals("Courier", labelTheme.getFontName());
        assertEquals(Color.rgb(0, 128, 0), labelTheme.getColor().getValue());
        assertEquals(2, labelTheme.getShadow().getDy(), 0);
        // The shadow colour's alpha is stored as a fraction in the config, which is parsed the
        // same way as in ColorParserTest.
        assertEquals(127, Color.alpha(labelTheme.getShadow().getColor().getValue()));

        MultiTabControl multiTab = (MultiTabControl) controls.get(4);
        assertEquals(ControlType.FRAME, multiTab.getControlType());
        assertEquals(30, multiTab.getTabHeight());
        assertEquals(Color.BLUE, multiTab.getTabContentSelectedColor().getValue());
        assertEquals(2, multiTab.getPages().size());
        ExpandedNorranexPage partsPage = (ExpandedNorranexPage) multiTab.getPages().get(0);
        assertEquals("page-parts", partsPage.getPageId());
        assertEquals("Parts", partsPage.getTitle());
        assertEquals(Color.YELLOW, partsPage.getBackgroundColor().getValue());
        assertEquals("Parts list", ((Label) partsPage.getControls().get(0)).getText());
        // A page with no controls gives an empty list, not null.
        assertTrue(multiTab.getPages().get(1).getControls().isEmpty());

        MultiplePhotoInput photos = (MultiplePhotoInput) controls.get(5);
        assertEquals(2, photos.getResolution());
        assertEquals(3, photos.getPermissions());
        assertTrue(photos.isAllowMemos());

        // an unknown controlType stays the plain button every control starts as
        Control unknown = controls.get(6);
        // An exact class comparison, so no subclass of NorranexButton passes.
        assertEquals(NorranexButton.class, unknown.getClass());
        // The unrecognised type string from the config is kept in getControlTypeConfig.
        assertEquals("HologramButton", unknown.getControlTypeConfig());
        assertEquals(ControlType.BUTTON_TEXT, unknown.getControlType());

        NavigationButton navigationButton = (NavigationButton) controls.get(7);
        assertEquals("tab-web", navigationButton.getReferControlId());
        assertTrue(config.getNavigationButtons().contains(navigationButton));
        // getControlById is assigned without a cast, so a control of a different class here would
        // fail with a ClassCastException rather than an assertion.
        BrowserButton browser = config.getControlById("tab-web");
        // The navigation button's getReferControlId names this browser tab's id, so the two are
        // tied by id.
        assertEquals("http://localhost:8080/help.html", browser.getUrl());

        UniversalFormControl form = (UniversalFormControl) tabs.get(2);
        assertEquals("tab-order", form.getControlId());
        assertEquals("New order", form.getTitle());
        assertTrue(form.isShowSubmitButton());
        assertEquals("Send", form.getPopupSettings().getPopupOKTitle());
        assertTrue(form.getControls().get(0) instanceof TextInput);
        assertTrue(form.getControls().get(1) instanceof SubmitButton);
        assertEquals(7, form.getDataSourceAction().getDataSourceId());
        assertEquals(DataSourceEnums.SubmissionType.ADD, form.getDataSourceAction().getSubmissionType());
        SortOption sortOption = form.getServerSortOptions().get(0);
        assertEquals("due", sortOption.getFieldId());
        assertEquals(SortOption.DESC_SORT_TYPE, sortOption.getSortType());
        // The server filter's where items are read through a public field; the query value is kept
        // as written in the config.
        WhereItem whereItem = form.getUpdateActionServerFilter().whereItems.get(0);
        assertEquals("customer", whereItem.getField().getId());
        assertEquals(AdvancedSearchCondition.EQUALS, whereItem.getCondition());
        assertEquals("<in-order-customer>", whereItem.getQuerySingleVarValue());
    }

    @Test
    public void unknownControlTypeGivesPlainButton() throws Exception {
        // The control has an imageUrl, and the fallback button it becomes keeps the image, title
        // and raw type.
        Config config = ConfigParser.parse(configWithControl(
                "{\"controlType\": \"Teleporter\", \"controlId\": \"tp\", \"title\": \"Beam\", \"imageUrl\": \"beam.png\"}").toString());

        Control control = config.getControlById("tp");
        assertEquals(NorranexButton.class, control.getClass());
        assertEquals("Teleporter", control.getControlTypeConfig());
        assertEquals(ControlType.BUTTON_IMAGE, control.getControlType());
        assertEquals("beam.png", control.getImageUrl());
        assertEquals("Beam", control.getLabel());
    }

    @Test
    public void unknownTabTypeGivesImageButtonAndTabWithoutTypeIsSkipped() throws Exception {
        JsonObject json = loadConfigJson();
        JsonArray tabs = new JsonArray();
        tabs.add(JsonParser.parseString("{\"tabType\": \"Hologram\", \"tabId\": \"tab-h\", \"tabName\": \"H\", \"title\": \"Holo\"}"));
        tabs.add(JsonParser.parseString("{\"tabId\": \"tab-none\", \"tabName\": \"None\", \"title\": \"None\"}"));
        json.add("tabs", tabs);

        Config config = ConfigParser.parse(json.toString());

        // The tab without a tabType is dropped entirely, so only the unknown-type tab remains and
        // the lookup by the dropped tab's id finds nothing.
        assertEquals(1, config.getTabs().size());
        Control tab = config.getTabs().get(0);
        assertEquals(NorranexButton.class, tab.getClass());
        assertEquals("tab-h", tab.getControlId());
        assertEquals(ControlType.BUTTON_IMAGE, tab.getControlType());
        // A fallback tab wraps no control.
        assertNull(tab.getWrappedControl());
        assertNull(config.getControlById("tab-none"));
    }

    @Test
    public void controlWithoutControlTypeFailsNamingTheControl() throws Exception {
        try {
            // The parser throws an IllegalArgumentException whose message starts with a fixed
            // prefix, names the control by its title and keeps the underlying error as its cause.
            ConfigParser.parse(configWithControl("{\"controlId\": \"c1\", \"title\": \"Broken\"}").toString());
            // Reached only if parse returns normally.
            fail("a control without controlType must not parse");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Invalid config. Cannot parse controls. Error at"));
            assertTrue(e.getMessage().contains("Broken"));
            assertNotNull(e.getCause());
        }
    }

    @Test
    public void textInputWithoutScrollableIsNotScrollable() throws Exception {
        Config config = ConfigParser.parse(configWithControl(
                "{\"controlType\": \"TextInput\", \"controlId\": \"t1\", \"name\": \"notes\"}").toString());

        TextInput textInput = config.getControlById("t1");
        // An absent scrollable flag is read as false.
        assertFalse(textInput.isScrollable());
    }

    @Test(expected = NullPointerException.class)
    public void configWithoutAppIdFails() throws Exception {
        JsonObject json = loadConfigJson();
        json.remove("appId");
        // A config without appId surfaces as a NullPointerException, which is the exact type the
        // annotation expects.
        ConfigParser.parse(json.toString());
    }
}
