/*
 * Builds the app's control model from configuration JSON, one control object at a time. Every
 * control starts as a NorranexButton carrying the shared settings. The controlType string then
 * selects a specialised control. That control either wraps the button, or is registered in the
 * Config and attached behind the button as the screen it opens. The Config passed in is the shared
 * state: controls, fonts, dynamic item controls, navigation buttons and default form ids are all
 * recorded there while parsing. Some branches look up controls such as "nearby-item" or
 * "scanner-detail" by id, so the config needs those before such buttons are parsed.
 */
package com.solrafen.norranex.config.parsers;

import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.HelpMessageMode;
import com.solrafen.norranex.config.NorranexPageExtendedParser;
import com.solrafen.norranex.config.controls.AdSettings;
import com.solrafen.norranex.config.controls.AddToCartButton;
import com.solrafen.norranex.config.controls.AddToContactsButton;
import com.solrafen.norranex.config.controls.AddToFavoritesButton;
import com.solrafen.norranex.config.controls.AddressInput;
import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.controls.AudioInput;
import com.solrafen.norranex.config.controls.AudioPlayer;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.config.controls.CalculateButton;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.CallButton;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.ChartControl;
import com.solrafen.norranex.config.controls.ClearButton;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.CountInput;
import com.solrafen.norranex.config.controls.CustomButton;
import com.solrafen.norranex.config.controls.DSCalculatedField;
import com.solrafen.norranex.config.controls.DataPreloadButton;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.config.controls.DrawingButton;
import com.solrafen.norranex.config.controls.DrawingInput;
import com.solrafen.norranex.config.controls.EmailButton;
import com.solrafen.norranex.config.controls.EmailPhotoButton;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.config.controls.ForgotPasswordButton;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.config.controls.GetDirectionsButton;
import com.solrafen.norranex.config.controls.Image;
import com.solrafen.norranex.config.controls.ImageScaleType;
import com.solrafen.norranex.config.controls.Instructions;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.LoginButton;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.config.controls.LogoutButton;
import com.solrafen.norranex.config.controls.MapNearbyControl;
import com.solrafen.norranex.config.controls.MultiTabControl;
import com.solrafen.norranex.config.controls.MultilineEntryInput;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.MultiplePhotoInput;
import com.solrafen.norranex.config.controls.NavigationButton;
import com.solrafen.norranex.config.controls.NearbyButton;
import com.solrafen.norranex.config.controls.NearbyNoCategoriesButton;
import com.solrafen.norranex.config.controls.PDFButton;
import com.solrafen.norranex.config.controls.PDFViewerControl;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.PhotoInput;
import com.solrafen.norranex.config.controls.PostFacebookButton;
import com.solrafen.norranex.config.controls.PostTwitterButton;
import com.solrafen.norranex.config.controls.QRCodeButton;
import com.solrafen.norranex.config.controls.QRScannerButton;
import com.solrafen.norranex.config.controls.RSSReaderButton;
import com.solrafen.norranex.config.controls.RadioGroup;
import com.solrafen.norranex.config.controls.RadioInput;
import com.solrafen.norranex.config.controls.RecordQuality;
import com.solrafen.norranex.config.controls.ReminderButton;
import com.solrafen.norranex.config.controls.RemoveAccountButton;
import com.solrafen.norranex.config.controls.ResetButton;
import com.solrafen.norranex.config.controls.SearchButton;
import com.solrafen.norranex.config.controls.SectionBreaker;
import com.solrafen.norranex.config.controls.SelectButton;
import com.solrafen.norranex.config.controls.SelectContactButton;
import com.solrafen.norranex.config.controls.SendSMSButton;
import com.solrafen.norranex.config.controls.ShareButton;
import com.solrafen.norranex.config.controls.SignUpControl;
import com.solrafen.norranex.config.controls.SignupButton;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.StopTrackingButton;
import com.solrafen.norranex.config.controls.SubmitButton;
import com.solrafen.norranex.config.controls.SubscriptionButton;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.config.controls.TrackingButton;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.UniversalFormControl;
import com.solrafen.norranex.config.controls.VideoButton;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.config.controls.VideoPlayer;
import com.solrafen.norranex.config.controls.dynamic.AdvancedAddressList;
import com.solrafen.norranex.config.controls.dynamic.AdvancedAddressListWrapper;
import com.solrafen.norranex.config.controls.dynamic.AdvancedCardList;
import com.solrafen.norranex.config.controls.dynamic.AdvancedCardListWrapper;
import com.solrafen.norranex.config.controls.dynamic.RSSItemControl;
import com.solrafen.norranex.config.themes.ButtonTheme;
import com.solrafen.norranex.config.themes.TextLabelTheme;
import com.solrafen.norranex.ui.validation.Validation;
import com.solrafen.norranex.ui.validation.ValidationsFactory;
import com.solrafen.norranex.ui.view.Constraint;
import com.solrafen.norranex.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Has only static methods and no fields. Everything a parse produces is returned or written into
 * the Config argument, so one parser can serve any number of configs.
 */
public class ControlParser {

    /**
     * Turns one control's JSON into a Control. Every control starts as a plain NorranexButton that
     * holds the shared fields: frame, image, ids, theme, title, font and formulas. The chosen type
     * then either wraps that button or, for types that open on their own screen, is attached
     * behind it as its target. Each control the method builds is registered in the config's
     * control map. Any failure other than an IllegalArgumentException comes back as an
     * IllegalArgumentException that describes the control.
     */
    public static Control parse(JsonObject ctrlObj, Gson gson, Config config) {
        // The whole body is guarded. A missing required key makes getAsString or getAsInt run on
        // null, and a wrong JSON kind makes a Gson accessor throw. Either failure reaches the
        // generic catch below and becomes an IllegalArgumentException naming the control.
        try {
            NorranexButton mainControl = new NorranexButton();
            // Ad settings are read from the whole control object before anything else, so they are
            // present on the base button whatever type it later becomes.
            mainControl.setAdSettings(AdSettings.parse(ctrlObj));
            // Frame and pdfFrame are both optional. When present, each must be a JSON object,
            // because getAsJsonObject throws on a primitive or array, and that failure is reported
            // as a bad config.
            JsonElement frameObject = ctrlObj.get("frame");
            if (frameObject != null) {
                mainControl.setFrame(getFrameFromObj(frameObject.getAsJsonObject()));
            }
            JsonElement pdfFrameObject = ctrlObj.get("pdfFrame");
            if (pdfFrameObject != null) {
                mainControl.setPdfFrame(getFrameFromObj(pdfFrameObject.getAsJsonObject()));
            }
            JsonElement userImageEl = ctrlObj.get("imageUrl");
            // Starts as an image button and falls back to a text button when imageUrl is missing
            // or blank. StringUtils.isBlank treats whitespace as blank, so "imageUrl": "  " gives
            // BUTTON_TEXT and stores no image URL.
            mainControl.setControlType(ControlType.BUTTON_IMAGE);
            if (userImageEl == null || StringUtils.isBlank(userImageEl.getAsString())) {
                mainControl.setControlType(ControlType.BUTTON_TEXT);
            } else {
                mainControl.setImageUrl(userImageEl.getAsString());
            }
            // The raw element is passed as is, including null when the key is absent, so
            // setControlIdFromJson decides what an absent id means.
            mainControl.setControlIdFromJson(ctrlObj.get("controlId"));
            JsonElement tableInputIdJson = ctrlObj.get("tableInputId");
            // A tableInputId equal to the literal "_dontuse_" is treated exactly like a missing
            // key, and the button keeps no table input id.
            if (tableInputIdJson != null && !"_dontuse_".equals(tableInputIdJson.getAsString())) {
                mainControl.setTableInputId(tableInputIdJson.getAsString());
            }
            // controlType is required: when it is absent, get returns null and the call throws.
            // The string picks the dispatch branch below and is also kept on the button as its
            // configured type name.
            String controlType = ctrlObj.get("controlType").getAsString();
            mainControl.setControlTypeConfig(controlType);
            // Defaults to an empty string rather than null, so the ChartButton and ReminderButton
            // checks below can compare with equals safely. An absent frameType then takes their
            // "open on the next screen" paths.
            String frameType = "";
            if (ctrlObj.has("frameType")) {
                frameType = ctrlObj.get("frameType").getAsString();
            }
            if (ctrlObj.has("linkedLabelId")) {
                mainControl.setLinkedControlId(ctrlObj.get("linkedLabelId").getAsString());
            }
            // The theme is built from the full control object plus the config, before any subtype
            // exists. Wrapping subtypes therefore inherit it through mainControl.
            ButtonTheme theme = ButtonTheme.parseFromJson(ctrlObj, config);
            mainControl.setTheme(theme);
            // Optional elements are fetched once up front and are null when the key is absent.
            // Each branch below tests for null before reading, except where it treats a key as
            // required.
            JsonElement emailAddressJson = ctrlObj.get("emailAddress");
            JsonElement emailFieldIdJson = ctrlObj.get("emailFieldId");
            JsonElement textFieldIdJson = ctrlObj.get("textFieldId");
            JsonElement textJson = ctrlObj.get("text");
            JsonElement urlFieldIdJson = ctrlObj.get("urlFieldId");
            JsonElement mediaFieldIdJson = ctrlObj.get("mediaFieldId");
            JsonElement thumbnailFieldIdJson = ctrlObj.get("thumbnailFieldId");
            JsonElement dataSourceIdJson = ctrlObj.get("dataSourceId");
            JsonElement controlUrlJson = ctrlObj.get("url");
            JsonElement mediaUrlJson = ctrlObj.get("mediaUrl");
            JsonElement thumbnailUrlJson = ctrlObj.get("thumbnailUrl");
            JsonElement imageFieldIdJson = ctrlObj.get("imageFieldId");
            JsonElement isSharingEnabled = ctrlObj.get("isSharingEnabled");
            JsonElement modeJson = ctrlObj.get("mode");
            JsonElement operationNameJson = ctrlObj.get("operationName");
            JsonElement consumerIdJson = ctrlObj.get("consumerId");
            JsonElement typeJson = ctrlObj.get("type");
            JsonElement initNavigationBarTitleJson = ctrlObj.get("initNavigationBarTitle");
            JsonElement locationFieldIdJson = ctrlObj.get("locationFieldId");
            JsonElement tabIdJson = ctrlObj.get("tabId");
            JsonElement tabTypeJson = ctrlObj.get("tabType");
            JsonElement scrollableJson = ctrlObj.get("scrollable");
            JsonElement nameJson = ctrlObj.get("name");
            JsonElement fieldIdJson = ctrlObj.get("fieldId");
            JsonElement placeHolderJson = ctrlObj.get("placeHolder");
            JsonElement autoMoveOtherControlToFillSpace = ctrlObj.get("autoMoveOtherControlToFillSpace");
            // Both formulas are parsed once. They are set on the base button here and set again on
            // the three controls built directly by Gson below, because those controls never
            // receive mainControl's fields.
            Formula enableDisableFormula = parseEnableDisableFormula(ctrlObj);
            Formula showHideFormula = parseShowHideFormula(ctrlObj);
            mainControl.setEnablingFormula(enableDisableFormula);
            mainControl.setViewingFormula(showHideFormula);

            if (nameJson != null) {
                mainControl.setName(nameJson.getAsString());
            }
            JsonElement formViewJson = ctrlObj.get("formView");
            JsonElement showMessagesJson = ctrlObj.get("showMessages");
            JsonElement subjectJson = ctrlObj.get("subject");
            JsonElement phoneNumberJson = ctrlObj.get("phoneNumber");
            JsonElement phoneFieldIdJson = ctrlObj.get("phoneFieldId");
            JsonElement addressFieldIdJson = ctrlObj.get("addressFieldId");
            JsonElement codeImageFieldIdJson = ctrlObj.get("codeImageFieldId");
            JsonElement codeDataFieldIdJson = ctrlObj.get("codeDataFieldId");
            JsonElement imageParameterName = ctrlObj.get("imageParameterName");
            JsonElement cameraJson = ctrlObj.get("camera"); //camera type (back or front)
            JsonElement shareOptionsJson;
            // title serves two purposes. It is always the button label when present, and it is the
            // screen title only when initNavigationBarTitle is absent. For example, title "Menu"
            // with initNavigationBarTitle "Our Menu" gives label "Menu" and title "Our Menu".
            JsonElement titleJson = ctrlObj.get("title");
            if (titleJson != null) {
                mainControl.setLabel(titleJson.getAsString());
            }
            if (initNavigationBarTitleJson != null) {
                mainControl.setTitle(initNavigationBarTitleJson.getAsString());
            } else if (titleJson != null) {
                mainControl.setTitle(titleJson.getAsString());
            }
            JsonElement customFontJson = ctrlObj.get("customFont");
            // Each custom font name is registered with the config, so the config collects every
            // font a control asks for.
            if (customFontJson != null) {
               String fontName = customFontJson.getAsString();
                mainControl.setCustomFontName(fontName);
                config.addFont(fontName);
            }

            // the resulting control; stays the plain button when the parsed control opens on its own screen
            NorranexButton control = mainControl;
            // Type names are matched exactly and case-sensitively. An unmatched name leaves
            // control as the plain base button. Most branches wrap mainControl; the full-screen
            // ones instead build a target under mainControl's original id, give mainControl a new
            // guid, register the target and attach it with setControl.
            if ("DataPreloadButton".equals(controlType)) {
                control = new DataPreloadButton(mainControl, ctrlObj, config);
            } else if (controlType.equals("EmailButton") || controlType.equals("SendEmailButton")) {
                control = new EmailButton(mainControl);
                if (emailAddressJson != null) {
                    ((EmailButton) control).setEmailAddress(emailAddressJson.getAsString());
                }
                if (emailFieldIdJson != null) {
                    ((EmailButton) control).setEmailFieldId(emailFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (textFieldIdJson != null) {
                    ((EmailButton) control).setEmailTextFieldId(textFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (textJson != null) {
                    ((EmailButton) control).setEmailText(textJson.getAsString());
                }
            } else if (controlType.equals("VideoButton") || controlType.equals("Video")) {
                // The video screen takes over the configured control id, and the button gets a
                // fresh guid. Both can then sit in the control map under different ids. Only the
                // target is registered here; the button itself is registered near the end of the
                // method.
                VideoButton videoButton = new VideoButton(mainControl.getControlId());
                mainControl.setControlId(Utils.guid());
                videoButton.setControlType(ControlType.FULL_SCREEN);
                // A URL given under this key is the fixed video address. urlFieldId below names a
                // field that supplies the address instead.
                JsonElement youTubeUrlJson = ctrlObj.get("YouTubeUrl");
                if (youTubeUrlJson != null) {
                    videoButton.setVideoUrl(youTubeUrlJson.getAsString());
                }
                if (urlFieldIdJson != null) {
                    videoButton.setUrlFieldId(FieldId.parseFromJson(urlFieldIdJson));
                }
                config.addControlToControlMap(videoButton);
                mainControl.setControl(videoButton);
            } else if (controlType.equals("Label")) {
                // color and fontSize are required for labels. ColorParser receives the color
                // element as a JSON object, so a primitive color value fails the whole parse.
                control = new Label(mainControl);
                ((Label) control).setColor(ColorParser.jsonToColor(ctrlObj.get("color").getAsJsonObject()));
                ((Label) control).setFontSize(ctrlObj.get("fontSize").getAsDouble());
                if (textJson != null) {
                    String textStr = textJson.getAsString();
                    // Any text containing both '<' and '>' anywhere, such as "Hi <name>", is
                    // handed to FieldId.parseFromJson instead of being stored as literal text.
                    if (textStr.contains("<") && textStr.contains(">")) {
                        ((Label) control).setTextFieldId(FieldId.parseFromJson(textJson));
                    } else {
                        ((Label) control).setText(textStr);
                    }
                }
                JsonElement textAlignmentJson = ctrlObj.get("textAlignment");
                if (textAlignmentJson != null) {
                    ((Label) control).setTextAlignment(textAlignmentJson.getAsString());
                }
                JsonElement verticalAlignJson = ctrlObj.get("verticalAlign");
                if (verticalAlignJson != null) {
                    ((Label) control).setVerticalAlign(verticalAlignJson.getAsString());
                }
                // Missing text becomes "", which cannot match the single-token pattern below and
                // so becomes empty literal text.
                String textValue = textJson != null ? textJson.getAsString() : "";
                // An explicit textFieldId takes precedence. The field id comes from that key, and
                // the text value is still stored alongside it as literal text.
                if (textFieldIdJson != null) {
                    ((Label) control).setTextFieldId(FieldId.parseFromJson(textFieldIdJson));
                    ((Label) control).setText(textValue);
                } else {
                    // matches() requires the whole string to be one bracketed token with no
                    // brackets inside it. "<price>" matches, while "Total: <price>" and "<a><b>"
                    // do not and are stored as plain text.
                    Pattern pattern = Pattern.compile("<([^<>]*)>");
                    if (pattern.matcher(textValue).matches()) {
                        // label text is actually DS. Setup fieldId
                        JsonElement useDsJson = ctrlObj.get("useDataSource");
                        // A bracketed token is read as a data-source field unless useDataSource is
                        // exactly "0". With "0", the text "<price>" is shown literally; with the
                        // key absent or "1", it becomes a field id.
                        boolean isDS = (useDsJson == null) || !("0".equals(useDsJson.getAsString()));
                        if (isDS) {
                            ((Label) control).setTextFieldId(FieldId.parseFromJson(textJson));
                        } else {
                            ((Label) control).setText(textValue);
                        }
                    } else {
                        ((Label) control).setText(textValue);
                    }
                }
                if (dataSourceIdJson != null) {
                    // getAsInt on a non-numeric string such as "abc" throws NumberFormatException.
                    // That case is logged and swallowed so the label still parses without a data
                    // source id.
                    try {
                        ((Label) control).setDataSourceId(dataSourceIdJson.getAsInt());
                    } catch (NumberFormatException e) {
                        Timber.e(e);
                    }
                }
                if (ctrlObj.has("forButton")) {
                    // forButton is true only for the integer 1. linkedButtonId is read only when
                    // forButton is true and the key exists; otherwise the linked id from
                    // linkedLabelId stays in effect.
                    boolean forButton = ctrlObj.get("forButton").getAsInt() == 1;
                    ((Label) control).setForButton(forButton);
                    if (forButton && ctrlObj.has("linkedButtonId")) {
                        String linkedButtonId = ctrlObj.get("linkedButtonId").getAsString();
                        ((Label) control).setLinkedControlId(linkedButtonId);
                    }
                }
            } else if (controlType.equals("Image")) {
                control = new Image(mainControl);
                if (controlUrlJson != null) {
                    String controlUrlStr = controlUrlJson.getAsString();
                    // A url containing both angle brackets names a data field and goes through
                    // FieldId.fromString; any other url is used directly as the image address.
                    if (controlUrlStr.contains("<") && controlUrlStr.contains(">")) {
                        ((Image) control).setImageFieldId(FieldId.fromString(controlUrlStr));
                    } else {
                        ((Image) control).setImageUrl(controlUrlStr);
                    }
                }
                // An explicit imageFieldId is applied after the url handling, so it replaces a
                // field id derived from a bracketed url.
                if (imageFieldIdJson != null) {
                    ((Image) control).setImageFieldId(FieldId.parseFromJson(imageFieldIdJson));
                }
                if (ctrlObj.has("keepImageRatio")) {
                    boolean keepImageRatio = ctrlObj.get("keepImageRatio").getAsInt() == 1;
                    ((Image) control).setKeepOriginalRatio(keepImageRatio);
                }
                // The scale type is derived from the whole control object, so the keys it reads
                // are up to ImageScaleType.parseFromJson.
                ImageView.ScaleType type = ImageScaleType.parseFromJson(ctrlObj);
                ((Image) control).setImageScaleType(type);
            } else if ("AudioPlayer".equals(controlType)) {
                // This constructor also receives the raw JSON, so the player can read settings
                // beyond the media fields set here. A field id and a fixed URL can both be set;
                // the player decides which one wins.
                control = new AudioPlayer(mainControl, ctrlObj);
                if (mediaFieldIdJson != null) {
                    ((AudioPlayer) control).setMediaFieldId(mediaFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (mediaUrlJson != null) {
                    ((AudioPlayer) control).setMediaUrl(mediaUrlJson.getAsString());
                }
            } else if ("VideoPlayer".equals(controlType)) {
                // The video player has separate field ids and fixed URLs for the media and its
                // thumbnail. Field ids are stored with their brackets stripped.
                control = new VideoPlayer(mainControl);
                if (mediaFieldIdJson != null) {
                    ((VideoPlayer) control).setMediaFieldId(mediaFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (mediaUrlJson != null) {
                    ((VideoPlayer) control).setMediaUrl(mediaUrlJson.getAsString());
                }
                if (thumbnailFieldIdJson != null) {
                    ((VideoPlayer) control).setThumbnailFieldId(thumbnailFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (thumbnailUrlJson != null) {
                    ((VideoPlayer) control).setThumbnailUrl(thumbnailUrlJson.getAsString());
                }
            } else if (controlType.equals("LoginButton")) {
                // mode, operationName and consumerId are optional. consumerId must be numeric, or
                // getAsInt fails the whole control.
                control = new LoginButton(mainControl);
                if (modeJson != null) {
                    ((LoginButton) control).setMode(modeJson.getAsString());
                }
                if (operationNameJson != null) {
                    ((LoginButton) control).setOperationName(operationNameJson.getAsString());
                }
                if (consumerIdJson != null) {
                    ((LoginButton) control).setConsumerId(consumerIdJson.getAsInt());
                }
            } else if (controlType.equals("SignupButton")) {
                control = new SignupButton(mainControl);
            } else if (controlType.equals("BrowserButton")) {
                BrowserButton browserButton;
                // type "view" makes the browser an embedded frame that wraps the button. Any other
                // type, or none, makes it a full-screen page behind the button, with the same id
                // swap as the video button. Both cases then share the settings below through
                // browserButton.
                if ((typeJson != null) && "view".equals(typeJson.getAsString())) {
                    browserButton = new BrowserButton(mainControl);
                    browserButton.setControlType(ControlType.FRAME);
                    control = browserButton;
                } else {
                    browserButton = new BrowserButton(mainControl.getControlId());
                    mainControl.setControlId(Utils.guid());
                    browserButton.setControlType(ControlType.FULL_SCREEN);
                    config.addControlToControlMap(browserButton);
                    mainControl.setControl(browserButton);
                }
                // Flag keys in this config use the integer 1 for on; any other number is off, and
                // a non-numeric value fails the parse.
                if (ctrlObj.has("enableFileDownload")) {
                    boolean enableFileDownload = ctrlObj.get("enableFileDownload").getAsInt() == 1;
                    browserButton.setFileDownload(enableFileDownload);
                }
                if (ctrlObj.has("hasCookieConfirmation")) {
                    boolean cookieConfirmation = ctrlObj.get("hasCookieConfirmation").getAsInt() == 1;
                    browserButton.setCookieConfirmation(cookieConfirmation);
                }
                if (controlUrlJson != null) {
                    browserButton.setUrl(controlUrlJson.getAsString());
                }
                // Content can come from a url, inline html, a field holding either one, or a zip
                // file with an index path. Each is stored independently when present.
                JsonElement htmlJson = ctrlObj.get("html");
                if (htmlJson != null) {
                    browserButton.setHtml(htmlJson.getAsString());
                }
                if (urlFieldIdJson != null) {
                    browserButton.setUrlFieldId(urlFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement htmlFieldIdJson = ctrlObj.get("htmlFieldId");
                if (htmlFieldIdJson != null) {
                    browserButton.setHtmlFieldId(htmlFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement codeSourceJson = ctrlObj.get("codeSource");
                if (codeSourceJson != null) {
                    browserButton.setCodeSource(codeSourceJson.getAsString());
                }
                JsonElement zipFileUrlJson = ctrlObj.get("zipFileUrl");
                if (zipFileUrlJson != null) {
                    browserButton.setZipFileUrl(zipFileUrlJson.getAsString());
                }
                JsonElement indexPathJson = ctrlObj.get("indexPath");
                if (indexPathJson != null) {
                    browserButton.setIndexPath(indexPathJson.getAsString());
                }
                JsonElement newWebTabJson = ctrlObj.get("newWebTab");
                if (newWebTabJson != null) {
                    // Unlike the numeric flags above, newWebTab is read with getAsBoolean, which
                    // accepts JSON true or false or the string "true".
                    browserButton.setNewWebTab(newWebTabJson.getAsBoolean());
                }
                if (typeJson != null) {
                    browserButton.setType(typeJson.getAsString());
                }
                // Set for both browser modes, so the config knows at least one web view exists
                // once any browser control has been parsed.
                config.setWebViewExist(true);
            } else if (controlType.equals("CallButton")) {
                // The call button can use a fixed number, a field that supplies the number, or
                // both. Field ids are stored without their brackets.
                control = new CallButton(mainControl);
                if (phoneNumberJson != null) {
                    ((CallButton) control).setPhoneNumber(phoneNumberJson.getAsString());
                }
                if (phoneFieldIdJson != null) {
                    ((CallButton) control).setPhoneFieldId(phoneFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
            } else if (controlType.equals("SendTextButton")) {
                // Number and message each come from either a fixed value or a field id. Here the
                // field ids are passed through as read.
                control = new SendSMSButton(mainControl);
                if (phoneNumberJson != null) {
                    ((SendSMSButton) control).setPhoneNumber(phoneNumberJson.getAsString());
                }
                if (phoneFieldIdJson != null) {
                    ((SendSMSButton) control).setPhoneFieldId(phoneFieldIdJson.getAsString());
                }
                if (textJson != null) {
                    ((SendSMSButton) control).setMessageText(textJson.getAsString());
                }
                if (textFieldIdJson != null) {
                    ((SendSMSButton) control).setMessageTextFieldId(textFieldIdJson.getAsString());
                }
            } else if (controlType.equals("AddToContactsButton")) {
                // Each contact detail (name, address, phone, email, company, home page) is
                // optional and refers to a field whose value fills that entry. Every id is stored
                // with its brackets stripped.
                control = new AddToContactsButton(mainControl);
                JsonElement nameFieldIdJson = ctrlObj.get("nameFieldId");
                if (nameFieldIdJson != null) {
                    ((AddToContactsButton) control).setNameFieldId(nameFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (addressFieldIdJson != null) {
                    ((AddToContactsButton) control).setAddressFieldId(addressFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (phoneFieldIdJson != null) {
                    ((AddToContactsButton) control).setPhoneFieldId(phoneFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (emailFieldIdJson != null) {
                    ((AddToContactsButton) control).setEmailFieldId(emailFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement companyFieldIdJson = ctrlObj.get("companyFieldId");
                if (companyFieldIdJson != null) {
                    ((AddToContactsButton) control).setCompanyFieldId(companyFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement homePageFieldIdJson = ctrlObj.get("homePageFieldId");
                if (homePageFieldIdJson != null) {
                    ((AddToContactsButton) control).setHomePageFieldId(homePageFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
            } else if (controlType.equals("PostFacebookButton")) {
                // Post text can be a fixed string, a field id or both. The field id is stored
                // without brackets.
                control = new PostFacebookButton(mainControl);
                if (textFieldIdJson != null) {
                    ((PostFacebookButton) control).setTextFieldId(textFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (textJson != null) {
                    ((PostFacebookButton) control).setPostText(textJson.getAsString());
                }
            } else if (controlType.equals("PostTwitterButton")) {
                control = new PostTwitterButton(mainControl);
                // userImageEl is passed whenever the key exists, including blank values, even
                // though a blank value made the base button a text button earlier.
                if (userImageEl != null) {
                    ((PostTwitterButton) control).setImageUrl(userImageEl.getAsString());
                }
                if (textFieldIdJson != null) {
                    ((PostTwitterButton) control).setTextFieldId(textFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (textJson != null) {
                    ((PostTwitterButton) control).setPostText(textJson.getAsString());
                }
            } else if (controlType.equals("MapButton")) {
                // The map screen is built by NearbyParser from the same JSON and the base button.
                // It receives the title and location field id, each null when its key is missing,
                // and is then registered and attached behind the button.
                String title = initNavigationBarTitleJson != null ? initNavigationBarTitleJson.getAsString() : null;
                String locationFieldId = locationFieldIdJson != null ? locationFieldIdJson.getAsString() : null;
                MapNearbyControl mapControl = NearbyParser.parse(ctrlObj, mainControl, mainControl.getControlId(), title, locationFieldId,  config);
                config.addControlToControlMap(mapControl);
                mainControl.setControl(mapControl);
            } else if (controlType.equals("RSSReaderButton")) {
                // initNavigationBarTitle is required here and is copied to both the button and the
                // RSS screen. Without it the parse fails.
                RSSReaderButton rssButton = new RSSReaderButton(mainControl.getControlId());
                mainControl.setControlId(Utils.guid());
                rssButton.setControlType(ControlType.FULL_SCREEN);
                rssButton.setTitle(initNavigationBarTitleJson.getAsString());
                mainControl.setTitle(initNavigationBarTitleJson.getAsString());

                if (tabIdJson != null) {
                    rssButton.setTabId(tabIdJson.getAsString());
                }
                if (tabTypeJson != null) {
                    rssButton.setTabType(tabTypeJson.getAsString());
                }
                if (urlFieldIdJson != null) {
                    rssButton.setUrlFieldId(FieldId.parseFromJson(urlFieldIdJson));
                }
                if (controlUrlJson != null) {
                    rssButton.setUrl(controlUrlJson.getAsString());
                }
                // A shared item screen is added as a dynamic control under the fixed key
                // "rss-item-control" each time an RSS button is parsed, so several RSS buttons all
                // register the same key.
                RSSItemControl itemControl = new RSSItemControl("rss-item-control");
                itemControl.setControlType(ControlType.FULL_SCREEN);
                config.addDynamicControl("rss-item-control", itemControl);
                config.addControlToControlMap(rssButton);
                mainControl.setControl(rssButton);
            } else if (controlType.equals("TextInput")) {
                // The input is constructed with the raw JSON and then given the common input
                // settings. scrollable is on only for the string or number "1".
                control = new TextInput(mainControl, ctrlObj);

                ((TextInput) control).setScrollable(scrollableJson != null && "1".equals(scrollableJson.getAsString()));
                if (nameJson != null) {
                    ((TextInput) control).setName(nameJson.getAsString());
                }
                if (fieldIdJson != null) {
                    ((TextInput) control).setFieldId(FieldId.parseFromJson(fieldIdJson));
                }
                if (placeHolderJson != null) {
                    ((TextInput) control).setPlaceHolder(placeHolderJson.getAsString());
                }
            } else if (controlType.equals("CountInput")) {
                // The count input receives the raw JSON; only its field id is set here.
                control = new CountInput(mainControl, ctrlObj);
                if (fieldIdJson != null) {
                    ((CountInput) control).setFieldId(FieldId.parseFromJson(fieldIdJson));
                }
            } else if (controlType.equals("AdvancedCardInput")) {
                // The card input parses its own JSON first, because the list it owns is built from
                // the finished input. Both the list and its wrapper are registered as dynamic
                // controls. The input stores the wrapper's id, so the list screen is reached
                // through the wrapper.
                control = new CardInput(mainControl);
                ((CardInput) control).parseFromJson(ctrlObj, config, gson);
                AdvancedCardList list = new AdvancedCardList((CardInput) control, config);
                config.addDynamicControl(list.getControlId(), list);
                AdvancedCardListWrapper wrapper = new AdvancedCardListWrapper((CardInput) control, list);
                config.addDynamicControl(wrapper.getControlId(), wrapper);
                ((CardInput) control).setListControlId(wrapper.getControlId());
            } else if (controlType.equals("AddressInput")) {
                // Same arrangement as the card input, except that the list also reads the JSON
                // itself and only the wrapper is registered as a dynamic control.
                control = new AddressInput(mainControl);
                ((AddressInput) control).parseFromJson(ctrlObj, config, gson);

                AdvancedAddressList list = new AdvancedAddressList((AddressInput) control);
                list.fromJson(ctrlObj, config, gson);
                AdvancedAddressListWrapper wrapper = new AdvancedAddressListWrapper(list);
                config.addDynamicControl(wrapper.getControlId(), wrapper);
                ((AddressInput) control).setListControlId(wrapper.getControlId());
            } else if (controlType.equals("AudioInput")) {
                // maxDuration and quality are required for audio input. The quality text is mapped
                // by RecordQuality.fromString.
                control = new AudioInput(mainControl);
                ((AudioInput) control).setMaxDuration(ctrlObj.get("maxDuration").getAsInt());
                ((AudioInput) control).setRecordQuality(RecordQuality.fromString(ctrlObj.get("quality").getAsString()));
                if (mediaFieldIdJson != null) {
                    ((AudioInput) control).setFieldId(FieldId.parseFromJson(mediaFieldIdJson));
                }
            } else if (controlType.equals("VideoInput")) {
                // Video input needs maxDuration and quality as well. The thumbnail field id is
                // stripped of brackets, while the media field id goes through FieldId.
                control = new VideoInput(mainControl);
                ((VideoInput) control).setMaxDuration(ctrlObj.get("maxDuration").getAsInt());
                ((VideoInput) control).setRecordQuality(RecordQuality.fromString(ctrlObj.get("quality").getAsString()));
                if (mediaFieldIdJson != null) {
                    ((VideoInput) control).setFieldId(FieldId.parseFromJson(mediaFieldIdJson));
                }
                if (thumbnailFieldIdJson != null) {
                    ((VideoInput) control).setThumbnailFieldId(thumbnailFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                ImageView.ScaleType type = ImageScaleType.parseFromJson(ctrlObj);
                ((VideoInput) control).setImageScaleType(type);
            } else if (controlType.equals("NumberCalculatedField")
                    || controlType.equals("DatetimeCalculatedField")
                    || controlType.equals("TextCalculatedField")) {
                // Three type names share one class. Which kind of value it calculates comes from
                // the JSON it receives, and the type name is still available through the
                // controlTypeConfig set earlier.
                control = new CalculatedField(mainControl, ctrlObj, config);
            } else if (controlType.equals("DSCalculatedField")) {
                control = new DSCalculatedField(mainControl, ctrlObj, config);
            } else if (controlType.equals("DatetimeInput")) {
                control = new DatetimeInput(mainControl, ctrlObj);

                if (nameJson != null) {
                    ((DatetimeInput) control).setName(nameJson.getAsString());
                }
                if (fieldIdJson != null) {
                    ((DatetimeInput) control).setFieldId(FieldId.parseFromJson(fieldIdJson));
                }
                if (placeHolderJson != null) {
                    ((DatetimeInput) control).setPlaceHolder(placeHolderJson.getAsString());
                }
            } else if (controlType.equals("DocumentUploadInput")) {
                // An upload control can write both a URL field and an image field; each is
                // optional.
                control = new DocumentUploadInput(mainControl);
                if (urlFieldIdJson != null) {
                    ((DocumentUploadInput) control).setUrlFieldId(FieldId.parseFromJson(urlFieldIdJson));
                }
                if (imageFieldIdJson != null) {
                    ((DocumentUploadInput) control).setImageFieldId(FieldId.parseFromJson(imageFieldIdJson));
                }
                if (ctrlObj.has("cloudStorage")) {
                    ((DocumentUploadInput) control).setCloudStorage(ctrlObj.get("cloudStorage").getAsString());
                }
                if (ctrlObj.has("useForImport")) {
                    ((DocumentUploadInput) control).setUseForImport(ctrlObj.get("useForImport").getAsBoolean());
                }
                // "PDF" must match exactly, while "any" is matched case-insensitively. "pdf" gives
                // INVALID, "ANY" gives ANY, and a missing key gives "" and so INVALID.
                String documentTypeValue = ctrlObj.get("documentType") != null ? ctrlObj.get("documentType").getAsString() : "";
                if (documentTypeValue.equals("PDF")) {
                    ((DocumentUploadInput) control).setDocumentType(DocumentUploadInput.DocumentType.PDF);
                } else if (documentTypeValue.equalsIgnoreCase("any")) {
                    ((DocumentUploadInput) control).setDocumentType(DocumentUploadInput.DocumentType.ANY);
                } else {
                    ((DocumentUploadInput) control).setDocumentType(DocumentUploadInput.DocumentType.INVALID);
                }
                // Absent means false; only the integer 1 turns it on.
                boolean showAction = ctrlObj.has("showActionForAddedElements") && ctrlObj.get("showActionForAddedElements").getAsInt() == 1;
                ((DocumentUploadInput) control).setShowActionForAddedElements(showAction);
                if (ctrlObj.has("helpMode")) {
                    // Once helpMode exists, helpMessageUrl is required. A mode without a URL fails
                    // the whole control.
                    HelpMessageMode mode = HelpMessageMode.fromInt(ctrlObj.get("helpMode").getAsInt());
                    ((DocumentUploadInput) control).setHelpMessageMode(mode);
                    String helpMessageUrl = ctrlObj.get("helpMessageUrl").getAsString();
                    ((DocumentUploadInput) control).setHelpMessageUrl(helpMessageUrl);
                }
                JsonElement docUrlWebParamName = ctrlObj.get("docUrlWebParamName");
                if (docUrlWebParamName != null) {
                    ((DocumentUploadInput) control).setParameterName(docUrlWebParamName.getAsString());
                }
                ImageView.ScaleType type = ImageScaleType.parseFromJson(ctrlObj);
                ((DocumentUploadInput) control).setImageScaleType(type);
            } else if (controlType.equals("EmailPhotoButton")) {
                // Both emailAddress and subject are required; there is no field-id alternative for
                // this button.
                control = new EmailPhotoButton(mainControl);
                ((EmailPhotoButton) control).setEmailAddress(emailAddressJson.getAsString());
                ((EmailPhotoButton) control).setSubject(subjectJson.getAsString());
            } else if (controlType.equals("PhotoInput")) {
                control = new PhotoInput(mainControl);

                if (imageFieldIdJson != null) {
                    ((PhotoInput) control).setFieldId(FieldId.parseFromJson(imageFieldIdJson));
                }
                if (nameJson != null) {
                    ((PhotoInput) control).setName(nameJson.getAsString());
                }
                // The allowed sources are reduced to a two-bit mask by parseAllowedImageSources
                // before they reach the input.
                if (ctrlObj.has("allowedImageSource")) {
                    ((PhotoInput) control).setAllowedActions(parseAllowedImageSources(ctrlObj));
                }
                if (ctrlObj.has("default")) {
                    ((PhotoInput) control).setDefaultValue(ctrlObj.get("default").getAsString());
                }
                if (ctrlObj.has("resolution")) {
                    ((PhotoInput) control).setResolution(ctrlObj.get("resolution").getAsInt());
                }
                // allowMemos is required, and only the integer 1 enables memos.
                boolean allowMemos = 1 == ctrlObj.get("allowMemos").getAsInt();
                ((PhotoInput) control).setAllowMemos(allowMemos);
                ImageView.ScaleType type = ImageScaleType.parseFromJson(ctrlObj);
                ((PhotoInput) control).setImageScaleType(type);
            } else if (controlType.equals("LocationInput")) {
                // The address, latitude and longitude parameter names and includeMapImage are
                // required. includeMapImage is on only for "1".
                control = new LocationInput(mainControl);
                ((LocationInput) control).setAddressParameterName(ctrlObj.get("addressParameterName").getAsString());
                ((LocationInput) control).setIncludeMapImage("1".equals(ctrlObj.get("includeMapImage").getAsString()));
                ((LocationInput) control).setLatitudeParameterName(ctrlObj.get("latitudeParameterName").getAsString());
                ((LocationInput) control).setLongitudeParameterName(ctrlObj.get("longitudeParameterName").getAsString());
                JsonElement mapImageParameterNameJson = ctrlObj.get("mapImageParameterName");
                if (nameJson != null) {
                    ((LocationInput) control).setName(nameJson.getAsString());
                }
                if (mapImageParameterNameJson != null) {
                    ((LocationInput) control).setMapImageParameterName(mapImageParameterNameJson.getAsString());
                }
                if (locationFieldIdJson != null) {
                    ((LocationInput) control).setLocationFieldId(FieldId.parseFromJson(locationFieldIdJson));
                }
                if (addressFieldIdJson != null) {
                    ((LocationInput) control).setAddressFieldId(FieldId.parseFromJson(addressFieldIdJson));
                }
                JsonElement mapImageFieldIdJson = ctrlObj.get("mapImageFieldId");
                if (mapImageFieldIdJson != null) {
                    ((LocationInput) control).setMapImageFieldId(FieldId.parseFromJson(mapImageFieldIdJson));
                }
                if (ctrlObj.get("default") != null) {
                    ((LocationInput) control).setDefaultValue("<user.location>".equals(ctrlObj.get("default").getAsString()));
                    ((LocationInput) control).setDefaultValue(ctrlObj.get("default").getAsString());
                }
                ImageView.ScaleType type = ImageScaleType.parseFromJson(ctrlObj);
                ((LocationInput) control).setImageScaleType(type);
            } else if (controlType.equals("BarCodeInput") || controlType.equals("QRCodeInput")) {
                // Barcode and QR inputs share one class; the QR flag is set only for the QR type
                // name. imageParameterName is required for both.
                control = new CodeInput(mainControl);
                if (controlType.equals("QRCodeInput")) {
                    ((CodeInput) control).setQRCode(true);
                }
                ((CodeInput) control).setParameterImageName(imageParameterName.getAsString());
                if (codeDataFieldIdJson != null) {
                    ((CodeInput) control).setCodeDataFieldId(FieldId.parseFromJson(codeDataFieldIdJson));
                }
                if (codeImageFieldIdJson != null) {
                    ((CodeInput) control).setCodeImageFieldId(FieldId.parseFromJson(codeImageFieldIdJson));
                }
                if (nameJson != null) {
                    ((CodeInput) control).setName(nameJson.getAsString());
                }
                // Only "front" selects the front camera; any other value leaves the back camera.
                if (cameraJson != null) {
                    ((CodeInput) control).setUseFrontCamera("front".equals(cameraJson.getAsString()));
                }
                ImageView.ScaleType type = ImageScaleType.parseFromJson(ctrlObj);
                ((CodeInput) control).setImageScaleType(type);
            } else if (controlType.equals("CustomButton")) {
                // A custom button takes its title from initNavigationBarTitle, which is required
                // here. Its nested pages are then parsed into it by PagesParser with the same gson
                // and config.
                control = new CustomButton(mainControl);
                ((CustomButton) control).setTitle(initNavigationBarTitleJson.getAsString());
                PagesParser.parse(control, ctrlObj, gson, config);
                if (ctrlObj.has("availableForSubscribersOnly")) {
                    // Only the integer 1 restricts the button to subscribers.
                    boolean value = ctrlObj.get("availableForSubscribersOnly").getAsInt() == 1;
                    ((CustomButton) control).setAvailableForSubscribersOnly(value);
                }
            } else if (controlType.equals("MultipleChoiceList")) {
                // The list receives the JSON and config in its constructor; name, field id and
                // placeholder are set afterwards when present.
                control = new MultipleChoiceList(mainControl, ctrlObj, config);

                if (nameJson != null) {
                    ((MultipleChoiceList) control).setName(nameJson.getAsString());
                }
                if (fieldIdJson != null) {
                    ((MultipleChoiceList) control).setFieldId(FieldId.parseFromJson(fieldIdJson));
                }
                if (placeHolderJson != null) {
                    ((MultipleChoiceList) control).setPlaceHolder(placeHolderJson.getAsString());
                }

            } else if (controlType.equals("NearbyNoCategoriesButton")) {
                // dataSource and initNavigationBarTitle are required. A built-in image address is
                // used only when imageUrl is absent; a blank imageUrl is still passed through.
                NearbyNoCategoriesButton nearbyButton = new NearbyNoCategoriesButton(mainControl.getControlId());
                mainControl.setControlId(Utils.guid());
                nearbyButton.setControlType(ControlType.FULL_SCREEN);
                nearbyButton.setDataSource(ctrlObj.get("dataSource").getAsString());
                JsonElement nbcb_searchTextJson = ctrlObj.get("searchText");
                if (nbcb_searchTextJson != null) {
                    nearbyButton.setSearchText(nbcb_searchTextJson.getAsString());
                }
                nearbyButton.setTitle(initNavigationBarTitleJson.getAsString());
                mainControl.setTitle(initNavigationBarTitleJson.getAsString());
                if (userImageEl != null) {
                    nearbyButton.setImageUrl(userImageEl.getAsString());
                } else {
                    nearbyButton.setImageUrl("http://assets.example/temp/app.png");
                }
                if (titleJson != null) {
                    nearbyButton.setLabel(titleJson.getAsString());
                }
                // The target item screen is looked up in the config at parse time, so it must be
                // registered before this button is parsed to be attached.
                nearbyButton.setControl(config.getControlById("nearby-item"));
                config.addControlToControlMap(nearbyButton);

                JsonElement nbcb_forceResultMatchJson = ctrlObj.get("forceResultMatch");
                if (nbcb_forceResultMatchJson != null) {
                    // forceResultMatch from the JSON is stored as the exclude-from-search setting.
                    nearbyButton.setExcludeFromSearch(nbcb_forceResultMatchJson.getAsString());
                }

                mainControl.setControl(nearbyButton);
            } else if (controlType.equals("NearbyButton")) {
                // Same shape as the button without categories: required data source and title,
                // optional tab settings, and the same image fallback. Its list screen is likewise
                // taken from the config by fixed id.
                NearbyButton nearbyButton = new NearbyButton(mainControl.getControlId());
                mainControl.setControlId(Utils.guid());
                nearbyButton.setControlType(ControlType.FULL_SCREEN);
                nearbyButton.setDataSource(ctrlObj.get("dataSource").getAsString());
                nearbyButton.setTitle(initNavigationBarTitleJson.getAsString());
                mainControl.setTitle(initNavigationBarTitleJson.getAsString());
                if (tabTypeJson != null) {
                    nearbyButton.setTabType(tabTypeJson.getAsString());
                }
                if (tabIdJson != null) {
                    nearbyButton.setTabId(tabIdJson.getAsString());
                }
                if (userImageEl != null) {
                    nearbyButton.setImageUrl(userImageEl.getAsString());
                } else {
                    nearbyButton.setImageUrl("http://assets.example/temp/app.png");
                }
                if (titleJson != null) {
                    nearbyButton.setLabel(titleJson.getAsString());
                }
                nearbyButton.setControl(config.getControlById("nearby-bisiness-list"));
                config.addControlToControlMap(nearbyButton);
                mainControl.setControl(nearbyButton);
            } else if (controlType.equals("SearchButton")) {
                // Search results open one of two item screens, taken from the config by id.
                // searchType "business" uses the nearby item screen; any other value uses the web
                // item screen. searchType is required.
                SearchButton searchButton = new SearchButton(mainControl.getControlId());
                mainControl.setControlId(Utils.guid());
                searchButton.setControlType(ControlType.FULL_SCREEN);
                JsonElement sb_findDestinationTextJson = ctrlObj.get("findDestinationText");
                if (sb_findDestinationTextJson != null) {
                    searchButton.setFindDestinationText(sb_findDestinationTextJson.getAsString());
                }
                JsonElement sb_forceResultMatchJson = ctrlObj.get("forceResultMatch");
                if (sb_forceResultMatchJson != null) {
                    searchButton.setForceResultMatch(sb_forceResultMatchJson.getAsString());
                }
                JsonElement sb_searchRestrictionTextJson = ctrlObj.get("searchRestrictionText");
                if (sb_searchRestrictionTextJson != null) {
                    searchButton.setSearchRestrictionText(sb_searchRestrictionTextJson.getAsString());
                }
                searchButton.setSearchType(ctrlObj.get("searchType").getAsString());
                JsonElement sb_showOnlineSwitchJson = ctrlObj.get("showOnlineSwitch");
                if (sb_showOnlineSwitchJson != null) {
                    searchButton.setShowOnlineSwitch(sb_showOnlineSwitchJson.getAsString());
                }
                JsonElement sb_showSearchBarJson = ctrlObj.get("showSearchBar");
                if (sb_showSearchBarJson != null) {
                    searchButton.setShowSearchBar(sb_showSearchBarJson.getAsString());
                }
                JsonElement sb_websiteUrlJson = ctrlObj.get("websiteUrl");
                if (sb_websiteUrlJson != null) {
                    searchButton.setWebsiteUrl(sb_websiteUrlJson.getAsString());
                }
                if ("business".equals(searchButton.getSearchType())) {
                    searchButton.setControl(config.getControlById("nearby-item"));
                } else {
                    searchButton.setControl(config.getControlById("web-item"));
                }
                config.addControlToControlMap(searchButton);
                mainControl.setControl(searchButton);
            } else if (controlType.equals("AdvancedListButton") ||
                    controlType.equals("AdvancedGalleryButton") ||
                    controlType.equals("AdvancedMapButton") ||
                    controlType.equals("FormReportListButton") ||
                    controlType.equals("TableSelectionInput") ||
                    controlType.equals("ShoppingCartControl") ||
                    controlType.equals("CalendarButton")) {
                // Seven list, gallery, map, report, selection, cart and calendar types are built
                // entirely by AdvancedControlParser from the same inputs.
                control = AdvancedControlParser.parse(controlType, ctrlObj, mainControl, gson, config);
            } else if (controlType.equals("QRScannerButton")) {
                // loadQRCodeList, showScanButton and notShowActions are required, and each is on
                // only for the string or number "1".
                QRScannerButton scannerButton = new QRScannerButton(mainControl.getControlId());
                mainControl.setControlId(Utils.guid());
                scannerButton.setControlType(ControlType.FULL_SCREEN);
                scannerButton.setLoadQRCodeList("1".equals(ctrlObj.get("loadQRCodeList").getAsString()));
                scannerButton.setShowScanButton("1".equals(ctrlObj.get("showScanButton").getAsString()));
                scannerButton.setNotShowActions("1".equals(ctrlObj.get("notShowActions").getAsString()));
                // The detail screen is looked up from the config by id, so it needs to exist
                // already.
                scannerButton.setControl(config.getControlById("scanner-detail"));
                if (cameraJson != null) {
                    scannerButton.setUseFrontCamera("front".equals(cameraJson.getAsString()));
                }
                config.addControlToControlMap(scannerButton);
                mainControl.setControl(scannerButton);
            } else if (controlType.equals("QRCodeButton")) {
                control = new QRCodeButton(mainControl);
                ((QRCodeButton) control).setQrCodeContent(ctrlObj.get("qrCodeContent").getAsString());
                ((QRCodeButton) control).setQrCodeImageUrl(ctrlObj.get("qrCodeImageUrl").getAsString());
                // Unlike the scanner, this button wraps mainControl. The detail screen is set
                // directly as its target, and no id swap happens.
                control.setControl(config.getControlById("scanner-detail"));
            } else if (controlType.equals("DrawingButton")) {
                // A drawing button needs no settings of its own; it only opens a full-screen
                // drawing target.
                DrawingButton drawingButton = new DrawingButton(mainControl.getControlId());
                mainControl.setControlId(Utils.guid());
                drawingButton.setControlType(ControlType.FULL_SCREEN);
                config.addControlToControlMap(drawingButton);
                mainControl.setControl(drawingButton);
            } else if (controlType.equals("DrawingInput")) {
                // name is required for drawing input.
                control = new DrawingInput(mainControl);
                ((DrawingInput) control).setName(nameJson.getAsString());
                if (imageFieldIdJson != null) {
                    ((DrawingInput) control).setFieldId(FieldId.parseFromJson(imageFieldIdJson));
                }
                if (ctrlObj.has("default")) {
                    ((DrawingInput) control).setDefaultValue(ctrlObj.get("default").getAsString());
                }
                ImageView.ScaleType type = ImageScaleType.parseFromJson(ctrlObj);
                ((DrawingInput) control).setImageScaleType(type);
            } else if (controlType.equals("CalculatorButton")) {
                // formView is required and must be an object. Its controls are parsed with
                // PagesParser and placed on one page of a form that is flagged as a calculator.
                control = new UniversalFormControl(mainControl);
                UniversalFormControl formControl = (UniversalFormControl) control;
                formControl.setCalculator(true);
                JsonObject formViewObj = formViewJson.getAsJsonObject();
                if (formViewObj.has("initNavigationBarTitle")) {
                    formControl.setTitle(formViewObj.get("initNavigationBarTitle").getAsString());
                }
                List<Control> calculatorControls = PagesParser.parseControls(formViewObj, gson, config);
                List<NorranexPage> pages = new ArrayList<>();
                NorranexPage page = new NorranexPage();
                page.setControls(calculatorControls);
                pages.add(page);
                formControl.setPages(pages);
            } else if (controlType.equals("TableInput")) {
                // The table parses its own JSON and is then forced to frame placement. name is
                // required.
                control = new TableInput(mainControl);
                ((TableInput) control).parseFromJson(ctrlObj, config, gson);
                ((TableInput) control).setControlType(ControlType.FRAME);
                ((TableInput) control).setName(nameJson.getAsString());
            } else if (controlType.equals("ClearButton")) {
                // The type name "ClearButton" produces a ResetButton, while "Clear" produces a
                // ClearButton.
                control = new ResetButton(mainControl);
            } else if (controlType.equals("Clear")) {
                control = new ClearButton(mainControl);
            } else if (controlType.equals("TrackingButton")) {
                // The tracking button reads its own settings first. A numeric dataSourceId, when
                // present, is then set on top.
                control = new TrackingButton(mainControl);
                ((TrackingButton) control).fromJson(ctrlObj, config);
                if (dataSourceIdJson != null) {
                    ((TrackingButton) control).setDatasourceId(dataSourceIdJson.getAsInt());
                }
            } else if (controlType.equals("StopTrackingButton")) {
                control = new StopTrackingButton(mainControl);
                ((StopTrackingButton) control).fromJson(ctrlObj, config);
                if (dataSourceIdJson != null) {
                    ((StopTrackingButton) control).setDatasourceId(dataSourceIdJson.getAsInt());
                }
            } else if (controlType.equals("ForgotPasswordButton")) {
                control = new ForgotPasswordButton(mainControl);
            } else if (controlType.equals("BooleanInput")) {
                control = new BooleanInput(mainControl, ctrlObj);

                if (fieldIdJson != null) {
                    ((BooleanInput) control).setFieldId(FieldId.parseFromJson(fieldIdJson));
                }
                if (nameJson != null) {
                    ((BooleanInput) control).setName(nameJson.getAsString());
                }
            } else if (controlType.equals("LogoutButton")) {
                // Logout settings mirror the login button's, plus a confirmation flag that is on
                // only for the integer 1.
                control = new LogoutButton(mainControl);
                if (modeJson != null) {
                    ((LogoutButton) control).setMode(modeJson.getAsString());
                }
                if (ctrlObj.has("needConfirmation")) {
                    boolean needConfirmation = ctrlObj.get("needConfirmation").getAsInt() == 1;
                    ((LogoutButton) control).setNeedConfirmation(needConfirmation);
                }
                if (operationNameJson != null) {
                    ((LogoutButton) control).setOperationName(operationNameJson.getAsString());
                }
                if (consumerIdJson != null) {
                    ((LogoutButton) control).setConsumerId(consumerIdJson.getAsInt());
                }
            } else if (controlType.equals("RemoveAccountButton")) {
                control = new RemoveAccountButton(mainControl);
            } else if (controlType.equals("SubmitButton")) {
                control = new SubmitButton(mainControl);
                // With no mode key the submit mode is "General".
                if (modeJson != null) {
                    ((SubmitButton) control).setSubmitMode(modeJson.getAsString());
                } else {
                    ((SubmitButton) control).setSubmitMode("General");
                }
                JsonElement ignoreValidationJson = ctrlObj.get("ignoreValidation");
                if (ignoreValidationJson != null) {
                    ((SubmitButton) control).setIgnoreValidation(ignoreValidationJson.getAsInt() == 1);
                }
                if (showMessagesJson != null) {
                    ((SubmitButton) control).setShowMessages(showMessagesJson.getAsInt() == 1);
                }
                JsonElement commandJson = ctrlObj.get("command");
                if (commandJson != null) {
                    ((SubmitButton) control).setCustomCommand(commandJson.getAsString());
                }
            } else if (controlType.equals("PDFViewer")) {
                // type "view" gives a full-screen viewer that wraps the button. Any other type
                // gives a PDF button. In the viewer, icon2 becomes an icon; in the PDF button, it
                // becomes a second image URL.
                if ((typeJson != null) && "view".equals(typeJson.getAsString())) {
                    control = new PDFViewerControl(mainControl);
                    control.setControlType(ControlType.FULL_SCREEN);
                    if (controlUrlJson != null) {
                        ((PDFViewerControl) control).setUrl(controlUrlJson.getAsString());
                    }
                    if (fieldIdJson != null) {
                        ((PDFViewerControl) control).setFieldId(FieldId.parseFromJson(fieldIdJson));
                    }
                    JsonElement icon2 = ctrlObj.get("icon2");
                    if (icon2 != null) {
                        ((PDFViewerControl) control).setIcon2(icon2.getAsString());
                    }
                } else {
                    control = new PDFButton(mainControl);
                    JsonElement icon2 = ctrlObj.get("icon2");
                    if (icon2 != null) {
                        ((PDFButton) control).setImageUrl2(icon2.getAsString());
                    }
                    if (controlUrlJson != null) {
                        ((PDFButton) control).setUrl(controlUrlJson.getAsString());
                    }
                    if (fieldIdJson != null) {
                        ((PDFButton) control).setFieldId(FieldId.parseFromJson(fieldIdJson));
                    }
                }
            } else if (controlType.equals("UniversalFormButton")
                    || controlType.equals("FormButton")
                    || "SignupFormButton".equals(controlType)
                    || "LoginFormButton".equals(controlType)
                    || "PDFormButton".equals(controlType)
                    || "PaymentFormButton".equals(controlType)) {

                // All six form types are built by FormParser. A sign-up or login form marked as
                // default records its id in the config as the default for its kind.
                UniversalFormControl formControl = FormParser.parse(controlType, ctrlObj, mainControl, gson, config);
                control = formControl;
                if (formControl instanceof SignUpControl && ((SignUpControl) formControl).isDefaultForm()) {
                    config.setDefaultSignUpFormId(formControl.getControlId());
                } else if (formControl instanceof LoginControl && ((LoginControl) formControl).isDefaultForm()) {
                    config.setDefaultLoginFormId(formControl.getControlId());
                }
                if ("UniversalFormButton".equals(controlType) && formControl.isUseInvisibleFormMode()) {
                    boolean useAutoSubmission = ctrlObj.has("useAutoSubmission") && (ctrlObj.get("useAutoSubmission").getAsInt() == 1);
                    // Only the first invisible-mode universal form with useAutoSubmission 1
                    // becomes the auto-update form; later ones find the slot filled and leave it.
                    if (useAutoSubmission && config.getAutoUpdateFormId() == null) {
                        config.setAutoUpdateFormId(formControl.getControlId());
                    }
                }

                if (formControl instanceof PdfFormControl) {
                    // A PDF form in button view moves behind the button. The button gets a new
                    // guid, and the form is registered, made full screen and stripped of formulas
                    // so the button's show/hide rules cannot hide its screen. The button is
                    // returned. Other frame types return the form itself as a full-screen control.
                    switch (formControl.getFrameType()) {
                        case BUTTON_VIEW:
                            mainControl.setControl(formControl);
                            mainControl.setControlId(Utils.guid());
                            config.addControlToControlMap(formControl);
                            formControl.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
                            formControl.setControlType(ControlType.FULL_SCREEN);
                            // remove visibility formula for embedded form as it is not supposed to be hide.
                            formControl.setEnablingFormula(null);
                            formControl.setViewingFormula(null);
                            control = mainControl;
                            break;
                        default:
                            formControl.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
                            formControl.setControlType(ControlType.FULL_SCREEN);
                            break;
                    }
                }
            } else if (controlType.equals("ShareButton")) {
                // emailAddress, subject, message and shareOptions are all required. A shareOptions
                // value that is not an array is ignored. Empty strings are skipped, so ["email",
                // "", "sms"] adds two options.
                control = new ShareButton(mainControl);
                ((ShareButton) control).setEmailAddress(emailAddressJson.getAsString());
                ((ShareButton) control).setSubject(subjectJson.getAsString());
                ((ShareButton) control).setMessage(ctrlObj.get("message").getAsString());
                shareOptionsJson = ctrlObj.get("shareOptions");
                if (shareOptionsJson.isJsonArray()) {
                    JsonArray arr = shareOptionsJson.getAsJsonArray();
                    for (int i = 0; i < arr.size(); i++) {
                        String option = arr.get(i).getAsString();
                        if (option.length() > 0) {
                            ((ShareButton) control).getShareOptions().add(option);
                        }
                    }
                }
                JsonElement isAttachScreenshot = ctrlObj.get("isAttachScreenshot");
                ((ShareButton) control).setAttachScreenshot(isAttachScreenshot != null && isAttachScreenshot.getAsInt() == 1);
                JsonElement sharePredefinedOnly = ctrlObj.get("sharePredefinedOnly");
                ((ShareButton) control).setSharePredefinedOnly(sharePredefinedOnly != null && sharePredefinedOnly.getAsInt() == 1);
            } else if (controlType.equals("SelectContactButton")) {
                control = new SelectContactButton(mainControl);

                // formulaFields must be an array when present, or getAsJsonArray fails the parse.
                JsonElement formulaFields = ctrlObj.get("formulaFields");
                if (formulaFields != null) {
                    SelectContactButton contactButton = (SelectContactButton) control;
                    contactButton.setFieldsFromJsonArray(formulaFields.getAsJsonArray());
                }
            } else if (controlType.equals("SubscriptionButton")) {
                control = new SubscriptionButton(mainControl);
                JsonElement productIdJson = ctrlObj.get("googlePlayProductId");
                if (productIdJson != null) {
                    ((SubscriptionButton) control).setProductId(productIdJson.getAsString());
                }
            } else if (controlType.equals("CalculateButton")) {
                control = new CalculateButton(mainControl);
                if (ctrlObj.has("calculateFields")) {
                    // Field ids are appended in array order to the button's existing list, with no
                    // duplicate check.
                    JsonArray calculateFieldIdsJson = ctrlObj.get("calculateFields").getAsJsonArray();
                    for (int i = 0; i < calculateFieldIdsJson.size(); i++) {
                        String calculateField = calculateFieldIdsJson.get(i).getAsString();
                        ((CalculateButton) control).getCalculatedFieldsId().add(calculateField);
                    }
                }
            } else if (controlType.equals("GetDirectionsButton")) {
                control = new GetDirectionsButton(mainControl);
                if (locationFieldIdJson != null) {
                    ((GetDirectionsButton) control).setLocationFieldId(FieldId.parseFromJson(locationFieldIdJson));
                }
            } else if (controlType.equals("NavigationButton")) {
                control = new NavigationButton(mainControl);
                // The keyed getAsJsonObject returns null when navigationPath is absent. When
                // present, its controlId is required. Every navigation button is also collected in
                // the config's list.
                JsonObject nb_navigationPathJson = ctrlObj.getAsJsonObject("navigationPath");
                if (nb_navigationPathJson != null) {
                    ((NavigationButton) control).setReferControlId(nb_navigationPathJson.get("controlId").getAsString());
                }
                config.getNavigationButtons().add((NavigationButton) control);
            } else if (controlType.equals("AddToFavoritesButton")) {

                // These three types take all their settings from the JSON in their constructors.
                // The DataUploadButton type name produces a FileUploadInput.
                control = new AddToFavoritesButton(mainControl, ctrlObj, config);

            } else if (controlType.equals("SelectButton")) {
                control = new SelectButton(mainControl, ctrlObj);
            } else if (controlType.equals("DataUploadButton")) {
                control = new FileUploadInput(mainControl, ctrlObj, config);
            } else if ("ChartButton".equals(controlType)) {
                control = new ChartControl(mainControl, ctrlObj, config);
                // "fullScreenView" makes the chart itself full screen, and "framedView" embeds it
                // with an optional image field. Anything else, including the empty default, puts
                // the chart behind the button with its formulas cleared.
                if ("fullScreenView".equals(frameType)) {
                    control.setControlType(ControlType.FULL_SCREEN);
                } else if ("framedView".equals(frameType)) {
                    control.setControlType(ControlType.FRAME);
                    if (imageFieldIdJson != null) {
                        ((ChartControl) control).setFieldId(FieldId.parseFromJson(imageFieldIdJson));
                    }
                } else {
                    // put this button on the next screen
                    control.setControlType(ControlType.FULL_SCREEN);
                    // remove visibility formula for embedded form as it is not supposed to be hide.
                    control.setEnablingFormula(null);
                    control.setViewingFormula(null);
                    config.addControlToControlMap(control);
                    mainControl.setControlId(Utils.guid());
                    mainControl.setControl(control);
                    control = mainControl;
                }
            } else if ("ReminderButton".equals(controlType)) {
                control = new ReminderButton(mainControl);
                // The reminder is always full screen. Unless frameType is exactly
                // "fullScreenView", it is moved behind the button with its formulas cleared, and
                // the button is returned.
                control.setControlType(ControlType.FULL_SCREEN);
                if (!"fullScreenView".equals(frameType)) {
                    // put this button on the next screen
                    // remove visibility formula for embedded form as it is not supposed to be hide.
                    control.setEnablingFormula(null);
                    control.setViewingFormula(null);
                    config.addControlToControlMap(control);
                    mainControl.setControlId(Utils.guid());
                    mainControl.setControl(control);
                    control = mainControl;
                }
            } else if ("RadioInput".equals(controlType)) {
                // The radio input gets its options from the JSON in the constructor; only the name
                // is set here.
                control = new RadioInput(mainControl, ctrlObj, config);
                if (nameJson != null) {
                    ((RadioInput) control).setName(nameJson.getAsString());
                }

            } else if ("RadioGroup".equals(controlType)) {
                // A radio group gets the field id and name that its input values are stored under.
                control = new RadioGroup(mainControl, ctrlObj, config);
                if (fieldIdJson != null) {
                    ((RadioGroup) control).setFieldId(FieldId.parseFromJson(fieldIdJson));
                }
                if (nameJson != null) {
                    ((RadioGroup) control).setName(nameJson.getAsString());
                }
            } else if ("SectionBreak".equals(controlType)) {
                // The section break reads its own settings from the JSON.
                control = new SectionBreaker(mainControl);
                ((SectionBreaker) control).parseFromJson(ctrlObj);
            } else if ("MultilineEntry".equals(controlType)) {
                // The multiline entry parses its own JSON, is forced to frame placement, and gets
                // an optional name.
                control = new MultilineEntryInput(mainControl);
                ((MultilineEntryInput) control).parseFromJson(ctrlObj, config, gson);
                ((MultilineEntryInput) control).setControlType(ControlType.FRAME);
                if (nameJson != null) {
                    ((MultilineEntryInput) control).setName(nameJson.getAsString());
                }
            } else if ("AddToCartButton".equals(controlType)) {
                control = new AddToCartButton(mainControl, ctrlObj);
            } else if ("AdvancedLabel".equals(controlType)) {
                // Gson builds the label straight from the JSON, so none of mainControl's shared
                // fields carry over unless Gson maps matching keys. The formulas are set
                // explicitly because their JSON keys differ from the field names.
                control = gson.fromJson(ctrlObj, AdvancedLabel.class);
                TextLabelTheme textLabelTheme = ((AdvancedLabel) control).getTextLabelTheme();
                if (textLabelTheme != null) {
                    config.addFont(textLabelTheme.getFontName());
                }
                control.setEnablingFormula(enableDisableFormula);
                control.setViewingFormula(showHideFormula);
            } else if ("MultiTab".equals(controlType)) {

                // The multi-tab control is built by Gson and always embedded as a frame. Its pages
                // are parsed separately with the extended page parser, and its tab font is
                // registered.
                control = gson.fromJson(ctrlObj, MultiTabControl.class);
                control.setControlType(ControlType.FRAME);
                ((MultiTabControl) control).setPages(
                        PagesParser.parseNorranexPage(new NorranexPageExtendedParser(), ctrlObj, gson, config));
                control.setEnablingFormula(enableDisableFormula);
                control.setViewingFormula(showHideFormula);
                config.addFont(((MultiTabControl) control).getTabFontName());
            } else if ("MultiplePhotoInput".equals(controlType)) {
                // Built by Gson like the advanced label, so formulas and the field id are applied
                // by hand afterwards.
                control = gson.fromJson(ctrlObj, MultiplePhotoInput.class);
                control.setEnablingFormula(enableDisableFormula);
                control.setViewingFormula(showHideFormula);
                if (fieldIdJson != null) {
                    ((MultiplePhotoInput) control).setFieldId(FieldId.parseFromJson(fieldIdJson));
                }
            }
            JsonElement constraintsJson = ctrlObj.get("constraints");
            // constraints may be an array or a single object. Any other value, including JSON
            // null, still results in an empty constraint list being set.
            if (ctrlObj.has("constraints")) {
                List<Constraint> constraints = new ArrayList<>();
                if (constraintsJson instanceof JsonArray) {
                    for (JsonElement constraintJson : ctrlObj.getAsJsonArray("constraints")) {
                        constraints.add(gson.fromJson(constraintJson, Constraint.class));
                    }
                } else if (constraintsJson instanceof JsonObject) {
                    constraints.add(gson.fromJson(constraintsJson, Constraint.class));

                }
                control.setConstraints(constraints);
            }
            // The returned control is registered here. In the attach cases this is the button
            // under its new guid, while its target was registered earlier under the original id.
            config.addControlToControlMap(control);
            if (control instanceof FormInput) {
                FormInput formInput = (FormInput) control;
                // The common input settings are parsed after the type-specific setup and before
                // the validation switch below, which depends on the values the input holds by
                // then.
                FormInput.parseFromJson(ctrlObj, formInput);

                if (formInput instanceof TextInput) {
                    TextInput textInput = (TextInput) formInput;
                    DataType dataType = textInput.getDataType();
                    List<Validation> validations = textInput.getValidations();
                    // Validations are appended to the input's existing list according to its data
                    // type. A max value of 0 means no limit, so TEXT with max 50 adds maxChars(50)
                    // and TEXT with 0 adds nothing. Types not listed add nothing. A null data type
                    // fails the switch and is reported as a bad config.
                    switch (dataType) {
                        case TEXT:
                            if (textInput.getMaxValue() != 0) {
                                validations.add(ValidationsFactory.maxChars(textInput.getMaxValue()));
                            }
                            break;
                        case NUMBER:
                        case CURRENCY:
                            if (textInput.getMaxValue() != 0) {
                                // The numeric limit is converted to BigDecimal so the number check
                                // compares exact decimal values.
                                validations.add(ValidationsFactory.maxNumber(
                                        BigDecimal.valueOf(textInput.getMaxValue())
                                ));
                            }
                            break;
                        case EMAIL:
                            validations.add(ValidationsFactory.email());
                            break;
                        case PASSWORD:
                            // Password strength is enforced only on sign-up fields, so login
                            // password fields accept any entry.
                            if (textInput.isSignupField()) {
                                validations.add(ValidationsFactory.password());
                            }
                            break;
                        case WEB_SITE:
                            validations.add(ValidationsFactory.webAddress());
                            break;
                        case PHONE:
                            validations.add(ValidationsFactory.phone());
                            break;
                        case SSN:
                            validations.add(ValidationsFactory.ssn());
                            break;
                        case ZIP:
                            validations.add(ValidationsFactory.zip());
                            break;
                        case CUSTOM:
                            Instructions instructions = textInput.getInstructions();
                            // A custom regex is added only when instructions exist and carry a
                            // non-empty pattern.
                            if (instructions != null && StringUtils.isNotEmpty(instructions.getValidationRegex())) {
                                validations.add(ValidationsFactory.customRegex(instructions.getValidationRegex()));
                            }
                            break;
                    }
                }
            }
            // These two flags are applied to whatever control is returned, including Gson-built
            // ones. Each is on only for the integer 1.
            control.setSharingEnabled(isSharingEnabled != null && isSharingEnabled.getAsInt() == 1);
            boolean autoMove = autoMoveOtherControlToFillSpace != null && autoMoveOtherControlToFillSpace.getAsInt() == 1;
            control.setAutoMoveIfHidden(autoMove);
            return control;
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException, such as one already carrying a control description,
            // passes through unchanged and is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            // The message names the control by type, title and name, joined by two spaces. For
            // example, controlType "Label" with title "Price" gives "Invalid config. Cannot parse
            // controls. Error at Label  Price".
            String error = "Invalid config. Cannot parse controls. ";
            String type = "";
            if (ctrlObj != null && ctrlObj.has("controlType")) {
                type = type + ctrlObj.get("controlType").getAsString();
            }
            if (ctrlObj != null && ctrlObj.has("title")) {
                type = type + "  " + ctrlObj.get("title").getAsString();
            }
            if (ctrlObj != null && ctrlObj.has("name")) {
                type = type + "  " + ctrlObj.get("name").getAsString();
            }
            if (StringUtils.isNotEmpty(type)) {
                error = error + "Error at " + type;
            }
            // The full control JSON is logged so the failing entry can be found in the config.
            Timber.e(ctrlObj.toString());

            IllegalArgumentException exception = new IllegalArgumentException(error);
            // The original exception is kept as the cause, so its stack trace remains available to
            // callers.
            exception.initCause(e);

            throw exception;
        }
    }

    /**
     * Missing keys default to 0. Values are read as height, width, top, left, but the constructor
     * takes top, left, width, height. For example, {"width": 100, "top": 20} gives top 20, left 0,
     * width 100 and height 0.
     */
    private static NorranexFrame getFrameFromObj(JsonObject frameObject) {

        double height = 0, width = 0, top = 0, left = 0;
        if (frameObject.has("height")) {
            height = frameObject.get("height").getAsDouble();
        }
        if (frameObject.has("width")) {
            width = frameObject.get("width").getAsDouble();
        }
        if (frameObject.has("top")) {
            top = frameObject.get("top").getAsDouble();
        }
        if (frameObject.has("left")) {
            left = frameObject.get("left").getAsDouble();
        }
        return new NorranexFrame(top, left, width, height);
    }

    /**
     * Returns null unless useFormulaForEnable reads as "1"; a number 1 and the string "1" both
     * qualify. The formula is inverted when formulaEnableType is present and not "enable", so
     * "disable" inverts it and an absent type does not. A missing enableFormula leaves the formula
     * text unset.
     */
    public static Formula parseEnableDisableFormula(JsonObject ctrlObject) {
        Formula enableDisable = null;

        JsonElement useFormulaForEnableJson = ctrlObject.get("useFormulaForEnable");
        if (useFormulaForEnableJson != null && "1".equals(useFormulaForEnableJson.getAsString())) {
            enableDisable = new Formula();
            JsonElement formulaEnableTypeJson;
            formulaEnableTypeJson = ctrlObject.get("formulaEnableType");
            enableDisable.setInverted(formulaEnableTypeJson != null ? !"enable".equals(formulaEnableTypeJson.getAsString()) : false);
            JsonElement enableFormulaJson = ctrlObject.get("enableFormula");
            if (enableFormulaJson != null) {
                enableDisable.setFormula(enableFormulaJson.getAsString());
            }
        }
        return enableDisable;
    }

    /**
     * Mirrors the enable parser with the viewing keys. Null unless useFormulaForViewingNew is "1",
     * and inverted when formulaTypeNew is present and not "show", so "hide" inverts it.
     */
    public static Formula parseShowHideFormula(JsonObject ctrlObject) {
        Formula showHide = null;
        JsonElement useFormulaForViewingJson = ctrlObject.get("useFormulaForViewingNew");
        if (useFormulaForViewingJson != null && "1".equals(useFormulaForViewingJson.getAsString())) {
            showHide = new Formula();
            JsonElement formulaTypeJson;
            formulaTypeJson = ctrlObject.get("formulaTypeNew");
            showHide.setInverted(formulaTypeJson != null ? !"show".equals(formulaTypeJson.getAsString()) : false);
            JsonElement formulaJson = ctrlObject.get("viewingFormulaNew");
            if (formulaJson != null) {
                showHide.setFormula(formulaJson.getAsString());
            }
        }
        return showHide;
    }

    /**
     * allowedImageSource is required and numeric. Only bits 0 and 1 survive, which equals val & 3:
     * 7 gives 3, 6 gives 2, 5 gives 1 and 4 gives 0.
     */
    private static int parseAllowedImageSources(JsonObject ctrlObj) {
        int val = ctrlObj.get("allowedImageSource").getAsInt();
        // keep only the two lowest source bits
        int result = 0;
        if ((val & 1) == 1) {
            result |= 1;
        }
        if (((val >> 1) & 1) == 1) {
            result |= 2;
        }
        return result;
    }
}
