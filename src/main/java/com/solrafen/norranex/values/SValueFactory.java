/*
 * Builds the starting SValue that holds a UI control's data. It can do this in two ways: blank,
 * from the control's own configuration (createNewSValue), or filled from a DatasourceItem record
 * (createControlValue). createNewSValue picks its branch by testing the control's runtime class in
 * a fixed if/else chain, where the first match wins. It then sets the starting enabled and visible
 * states from the control's formulas, and applies calculated-field and subscription-button gating.
 * createControlValue reads record fields for the control kinds it knows and recurses into child
 * rows of table inputs. Whenever it read nothing, it falls back through valueResolver to
 * createNewSValue. Some branches read application-wide state: the current location and address,
 * the config, purchases info and synchronous data source queries.
 */
package com.solrafen.norranex.values;

import android.location.Address;
import android.location.Location;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AbstractTableInput;
import com.solrafen.norranex.config.controls.AddressInput;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.controls.AudioInput;
import com.solrafen.norranex.config.controls.AudioPlayer;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.ChartControl;
import com.solrafen.norranex.config.controls.ChoiceFromDBOptions;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.CountInput;
import com.solrafen.norranex.config.controls.DSCalculatedField;
import com.solrafen.norranex.config.controls.DataPreloadButton;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.config.controls.DrawingInput;
import com.solrafen.norranex.config.controls.ExpandedNorranexPage;
import com.solrafen.norranex.config.controls.FavoritesControl;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.config.controls.Image;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.MapButton;
import com.solrafen.norranex.config.controls.MultiTabControl;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.MultiplePhotoInput;
import com.solrafen.norranex.config.controls.NearbyBusinessListControl;
import com.solrafen.norranex.config.controls.NearbyButton;
import com.solrafen.norranex.config.controls.NearbyItemControl;
import com.solrafen.norranex.config.controls.NearbyNoCategoriesButton;
import com.solrafen.norranex.config.controls.PDFButton;
import com.solrafen.norranex.config.controls.PDFViewerControl;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.PhotoInput;
import com.solrafen.norranex.config.controls.RSSReaderButton;
import com.solrafen.norranex.config.controls.RadioGroup;
import com.solrafen.norranex.config.controls.RadioInput;
import com.solrafen.norranex.config.controls.ScannerDetailControl;
import com.solrafen.norranex.config.controls.SearchButton;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.SubscriptionButton;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.VideoButton;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.config.controls.VideoPlayer;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.iap.PurchaseConfig;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.iap.PurchasesInfo;
import com.solrafen.norranex.interfaces.HasDefaultValue;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.view.TableUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Has only static members and no instance state, so every call builds its values from its
 * arguments and the application singletons alone.
 */
public class SValueFactory {

    /**
     * Only the control id is set; the categories themselves are not filled here.
     */
    private static SListCategoriesValue getSListCategoriesValue(Control norranexButton) {
        SListCategoriesValue result = new SListCategoriesValue();
        result.setControlId(norranexButton.getControlId());
        return result;
    }

    /**
     * NearbyBusinessListControl, NearbyNoCategoriesButton, SearchButton and FavoritesControl all
     * share this value type. Only NearbyNoCategoriesButton supplies a starting query, its
     * configured search text; for the others the query is left as constructed.
     */
    private static SBusinessListValue getSBusinessListValue(Control norranexButton) {
        SBusinessListValue result = new SBusinessListValue();
        result.setControlId(norranexButton.getControlId());
        if (norranexButton instanceof NearbyNoCategoriesButton) {
            result.setQuery(((NearbyNoCategoriesButton) norranexButton).getSearchText());
        }
        return result;
    }

    private static SBusinessValue getSBusinessValue(Control norranexButton) {
        SBusinessValue result = new SBusinessValue();
        result.setControlId(norranexButton.getControlId());
        return result;
    }

    /**
     * The control must be a DatetimeInput, or the cast throws ClassCastException. Here it is
     * reached only from the DatetimeInput branch of createNewSValue. The format is copied so the
     * calendar value carries the control's configured date/time format.
     */
    private static SCalendarValue getSCalendarValue(Control norranexButton) {
        DatetimeInput datetimeInput = (DatetimeInput) norranexButton;
        SCalendarValue result = SCalendarValue.createEmpty();
        result.setControlId(datetimeInput.getControlId());
        result.setFormat(datetimeInput.getFormat());
        return result;
    }

    private static SCodeValue getSCodeValue(Control norranexButton) {
        SCodeValue result = SCodeValue.createEmpty();
        result.setControlId(norranexButton.getControlId());
        return result;
    }

    /**
     * BrowserButton copies its full web configuration: URL, inline HTML, zip URL, code source,
     * index path and the new-tab flag. PDFViewerControl sets only the PDF flag and its URL. Any
     * other control gets a web value holding just the id.
     */
    private static SWebViewValue getSWebViewValue(Control norranexButton) {
        SWebViewValue result = new SWebViewValue(norranexButton.getControlId());
        if (norranexButton instanceof BrowserButton) {
            BrowserButton browser = (BrowserButton) norranexButton;
            result.setUrl(browser.getUrl());
            result.setHtml(browser.getHtml());
            result.setZipFileUrl(browser.getZipFileUrl());
            result.setCodeSource(browser.getCodeSource());
            result.setIndexPath(browser.getIndexPath());
            result.setNewWebTab(browser.isNewWebTab());
        } else if (norranexButton instanceof PDFViewerControl) {
            PDFViewerControl pdfViewer = (PDFViewerControl) norranexButton;
            result.setPDFViewer(true);
            result.setUrl(pdfViewer.getUrl());
        }
        return result;
    }

    /**
     * Branch order decides the result. A control whose class matches several tests takes the
     * earliest one, for example a DSCalculatedField is tested before CalculatedField. The method
     * returns null when no branch matches, and the formula and gating steps at the end are then
     * skipped.
     */
    public static SValue createNewSValue(Control norranexControl) {
        SValue result = null;
        if (norranexControl instanceof TableSelectionControl) {
            TableSelectionControl tsc = (TableSelectionControl) norranexControl;
            STableSelectionValue value = new STableSelectionValue(tsc.getControlId());
            value.setFields(tsc.getFields());
            // Condition mode is on only when the selection control's type is INVISIBLE; every
            // other control type leaves it false.
            boolean hasCondition = ControlType.INVISIBLE.equals(tsc.getControlType());
            value.setHasCondition(hasCondition);
            result = value;
        } else if (norranexControl instanceof AddressInput) {
            result = new SAddressInputValue(norranexControl.getControlId());
        } else if (norranexControl instanceof CardInput) {
            result = new SCardInputValue(norranexControl.getControlId());
        } else if (norranexControl instanceof AbstractTableInput) {
            STableInputValue value = new STableInputValue(norranexControl.getControlId());
            // A new table input starts flagged empty, with no rows.
            value.setEmpty(true);
            result = value;
        } else if (norranexControl instanceof Image) {
            SImageValue image = new SImageValue();
            image.setControlId(norranexControl.getControlId());
            image.setPath(norranexControl.getImageUrl());
            result = image;
        } else if (norranexControl instanceof Label) {
            result = new SValue(norranexControl.getControlId());
            result.setTextValue(((Label) norranexControl).getText());
        } else if (norranexControl instanceof AdvancedLabel) {
            String description = ((AdvancedLabel) norranexControl).getText();
            result = new SValue(((AdvancedLabel) norranexControl).getControlId());
            result.setTextValue(description);
        } else if (norranexControl instanceof TextInput) {
            // The data type picks the class: NUMBER gives an SNumericValue, anything else a plain
            // SValue. The id is set afterwards because createEmpty takes no id.
            result = createEmpty(((TextInput) norranexControl).getDataType());
            result.setControlId(norranexControl.getControlId());
        } else if (norranexControl instanceof BooleanInput) {
            BooleanInput boolInput = (BooleanInput) norranexControl;
            SBooleanValue checkbox = SBooleanValue.createEmpty();
            checkbox.setControlId(boolInput.getControlId());
            checkbox.setYesValue(boolInput.getYesValue());
            checkbox.setNoValue(boolInput.getNoValue());
            // Unlike most inputs here, a new checkbox is marked not empty: it starts unchecked,
            // and that unchecked state is held as its value together with the configured yes/no
            // texts.
            checkbox.setChecked(false);
            checkbox.setEmpty(false);
            result = checkbox;
        } else if (norranexControl instanceof DatetimeInput) {
            result = getSCalendarValue(norranexControl);
        } else if (norranexControl instanceof MultipleChoiceList) {
            MultipleChoiceList multipleChoiceList = (MultipleChoiceList) norranexControl;
            result = getSListValue(multipleChoiceList);
        } else

        if (norranexControl instanceof NearbyButton) {
            // NearbyButton is tested before the business-list kinds, so it always gets a
            // categories value.
            result = getSListCategoriesValue(norranexControl);
        } else if (norranexControl instanceof NearbyBusinessListControl
                || norranexControl instanceof NearbyNoCategoriesButton
                || norranexControl instanceof SearchButton
                || norranexControl instanceof FavoritesControl) {
            result = getSBusinessListValue(norranexControl);
        } else if (norranexControl instanceof NearbyItemControl) {
            result = getSBusinessValue(norranexControl);
        } else if (norranexControl instanceof CodeInput) {
            result = getSCodeValue(norranexControl);
        } else if (norranexControl instanceof VideoInput) {
            // Recording inputs start empty, with no media path.
            result = new SVideoValue(norranexControl.getControlId());
            result.setEmpty(true);
        } else if (norranexControl instanceof AudioInput) {
            result = new SAudioValue(norranexControl.getControlId());
            result.setEmpty(true);
        } else if (norranexControl instanceof VideoPlayer) {
            VideoPlayer videoPlayer = (VideoPlayer) norranexControl;
            SVideoValue sVideoValue = new SVideoValue();
            sVideoValue.setControlId(videoPlayer.getControlId());
            sVideoValue.setPath(videoPlayer.getMediaUrl());
            sVideoValue.setThumbnail(videoPlayer.getThumbnailUrl());
            // Empty exactly when the configured media URL is null or "", so a player with no URL
            // starts empty.
            sVideoValue.setEmpty(StringUtils.isEmpty(sVideoValue.getPath()));
            result = sVideoValue;
        } else if (norranexControl instanceof AudioPlayer) {
            AudioPlayer audioPlayer = (AudioPlayer) norranexControl;
            SAudioValue sAudioValue = new SAudioValue();
            sAudioValue.setControlId(audioPlayer.getControlId());
            sAudioValue.setPath(audioPlayer.getMediaUrl());
            sAudioValue.setEmpty(StringUtils.isEmpty(sAudioValue.getPath()));
            result = sAudioValue;
        } else if (norranexControl instanceof ChartControl) {
            SChartValue chartValue = SChartValue.createEmpty();
            chartValue.setControlId(norranexControl.getControlId());
            chartValue.setEmpty(true);
            result = chartValue;
        } else if (norranexControl instanceof RadioInput) {
            SRadioInputValue sRadioInputValue = new SRadioInputValue();
            RadioInput radioInput = (RadioInput) norranexControl;
            sRadioInputValue.setControlId(radioInput.getControlId());
            // The radio value copies the checked state, option text and group id from the control.
            // A RadioGroup, by contrast, gets only a bare empty value.
            sRadioInputValue.setChecked(radioInput.isChecked());
            sRadioInputValue.setTextValue(radioInput.getValue());
            sRadioInputValue.setGroupId(radioInput.getGroupId());
            result = sRadioInputValue;
        } else if (norranexControl instanceof RadioGroup) {
            result = SValue.createEmpty();
            result.setControlId(norranexControl.getControlId());
        } else if (norranexControl instanceof BrowserButton
                || norranexControl instanceof PDFViewerControl) {
            result = getSWebViewValue(norranexControl);
        } else if (norranexControl instanceof RSSReaderButton) {
            result = new SValue(norranexControl.getControlId());
            result.setTextValue(((RSSReaderButton) norranexControl).getUrl());
        } else if (norranexControl instanceof PhotoInput
                || norranexControl instanceof DrawingInput) {
            // Photo and drawing inputs share the image value and may start with a default image
            // path.
            SImageValue image = SImageValue.createEmpty();
            image.setControlId(norranexControl.getControlId());
            // The cast requires both PhotoInput and DrawingInput to implement HasDefaultValue.
            // Example: a default of "" or null gives an empty value with no path; a default of
            // "a.jpg" gives a non-empty value whose path is "a.jpg".
            String defaultValue = ((HasDefaultValue) norranexControl).getDefaultValue();
            boolean empty = defaultValue == null || defaultValue.isEmpty();
            image.setEmpty(empty);
            if (!empty) {
                image.setPath(defaultValue);
            }
            result = image;
        } else if (norranexControl instanceof LocationInput) {
            SLocationValue locationValue = SLocationValue.createEmpty();
            locationValue.setControlId(norranexControl.getControlId());
            // Pre-filling happens only when the control asks for the current location as its
            // default and the application's location is not empty. In all other cases an empty
            // SLocationValue holding only the id is returned.
            if (((LocationInput) norranexControl).isDefaultValue()) {
                Location location = NorranexApplication.getInstance().getLocation();
                if (!Utils.isLocationEmpty(location)) {
                    locationValue.setLatitude(location.getLatitude());
                    locationValue.setLongitude(location.getLongitude());

                    // The address is optional; when it is null the description is simply not set,
                    // while the coordinates and map image are still filled.
                    Address address = NorranexApplication.getInstance().getAddress();
                    if (address != null) {
                        locationValue.setDescription(LocationUtils.addressToString(address));
                    }
                    // The map image URL is derived from the coordinates set just above, so it must
                    // come after them.
                    locationValue.setPath(
                            LocationUtils.getMapImageUrl(
                                    locationValue.getLatitude(),
                                    locationValue.getLongitude()
                            )
                    );
                    locationValue.setEmpty(false);
                    // Runs last, after coordinates, description, path and the empty flag are in
                    // place, so it acts on the completed location.
                    locationValue.initializeDefault();
                }
            }
            result = locationValue;
        } else if (norranexControl instanceof VideoButton) {
            result = SValue.createEmpty();
            result.setControlId(norranexControl.getControlId());
            // The text value carries the button's YouTube id, not a label.
            result.setTextValue(((VideoButton) norranexControl).getYoutubeId());
        } else if (norranexControl instanceof DSCalculatedField) {
            // Tested before the CalculatedField branch, so a control that is both takes the DS
            // path. Its value class comes from the DS field type string, not from the control's
            // DataType.
            result = getDSFieldNewValue((DSCalculatedField) norranexControl);
            result.setControlId(norranexControl.getControlId());
        } else if (norranexControl instanceof CalculatedField) {
            CalculatedField calculatedField = (CalculatedField) norranexControl;
            DataType dataType = calculatedField.getFieldType();
            // The four date/time types get a calendar value whose format is the field type.
            // Example: DATE gives SCalendarValue with format DATE, NUMBER gives SNumericValue
            // through createEmpty, and TEXT gives a plain SValue.
            if (DataType.TIME.equals(dataType) || DataType.DATE.equals(dataType) || DataType.DATETIME.equals(dataType) || DataType.FULL_TIME.equals(dataType)) {
                result = SCalendarValue.createEmpty();
                ((SCalendarValue) result).setFormat(calculatedField.getFieldType());
            } else {
                result = createEmpty(dataType);
            }
            result.setControlId(norranexControl.getControlId());
        } else if (norranexControl instanceof DocumentUploadInput) {
            result = SPdfDocumentValue.createEmpty();
            result.setControlId(norranexControl.getControlId());
        } else if (norranexControl instanceof UniversalForm
                && ((UniversalForm) norranexControl).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW) {
            // Only a UniversalForm of frame type FRAMED_VIEW gets a form value. Other frame types
            // fall through to the later tests and may still match the button-type branch or
            // AdvancedControl, or end with null.
            UniversalForm universalForm = (UniversalForm) norranexControl;
            SFormValue form = new SFormValue(norranexControl.getControlId());
            result = form;
            FormAction action = universalForm.getDataSourceAction();
            if (action != null) {
                // ADD maps to add mode and UPDATE to edit mode. Any other submission type, or a
                // missing action, leaves the mode as the SFormValue constructor set it.
                switch (action.getSubmissionType()) {
                    case ADD: {
                        form.setMode(SFormValue.MODE_ADD);
                        break;
                    }
                    case UPDATE: {
                        form.setMode(SFormValue.MODE_EDIT);
                        break;
                    }
                }
            }
        } else if (norranexControl instanceof PDFButton) {
            SPdfButtonValue sPdfButtonValue = new SPdfButtonValue(norranexControl.getControlId());
            sPdfButtonValue.setControlId(norranexControl.getControlId());
            sPdfButtonValue.setTextValue(norranexControl.getLabel());
            sPdfButtonValue.setPath(norranexControl.getImageUrl());
            // Empty only when both the image path and the label are empty. Example: label "Open"
            // with no image gives a non-empty value.
            boolean emptyPDF = (StringUtils.isEmpty(sPdfButtonValue.getPath()) && StringUtils.isEmpty(sPdfButtonValue.getTextValue()));
            sPdfButtonValue.setEmpty(emptyPDF);
            result = sPdfButtonValue;
        } else if (norranexControl instanceof FileUploadInput) {
            FileUploadInput fileUploadInput = (FileUploadInput) norranexControl;
            SDataUploadValue sDataUploadValue = new SDataUploadValue(fileUploadInput.getControlId());
            sDataUploadValue.setControlId(fileUploadInput.getControlId());
            sDataUploadValue.setTextValue(fileUploadInput.getLabel());
            sDataUploadValue.setPath(fileUploadInput.getImageUrl());
            sDataUploadValue.setDocumentType(fileUploadInput.getDocumentType());
            sDataUploadValue.setAddType(fileUploadInput.getAddType());
            // Same rule as the PDF button: non-empty if either the label or the image URL is
            // present.
            boolean emptyDataUpload = (StringUtils.isEmpty(sDataUploadValue.getPath()) && StringUtils.isEmpty(sDataUploadValue.getTextValue()));
            sDataUploadValue.setEmpty(emptyDataUpload);
            result = sDataUploadValue;
        } else if (norranexControl instanceof DataPreloadButton &&
                ((DataPreloadButton) norranexControl).hasOfflineMode()) {
            // Only preload buttons with offline mode take this branch and start non-empty. Other
            // preload buttons fall through to the button-type test below.
            SOfflineDataPreloadValue sOfflineDataPreloadValue = new SOfflineDataPreloadValue();
            sOfflineDataPreloadValue.setControlId(norranexControl.getControlId());
            sOfflineDataPreloadValue.setEmpty(false);
            result = sOfflineDataPreloadValue;
        } else if (ControlType.BUTTON_IMAGE.equals(norranexControl.getControlType())
                || ControlType.BUTTON_TEXT.equals(norranexControl.getControlType())) {
            // A generic fallback for any control of type BUTTON_IMAGE or BUTTON_TEXT that no
            // earlier class test matched. It is empty only when both the image path and the label
            // are empty.
            SImageValue sImageValue;
            if (norranexControl.getWrappedControl() != null
                    && norranexControl.getWrappedControl() instanceof TableSelectionControl) {
                // A button wrapping a TableSelectionControl gets a selection-button value. The
                // inner selection value is keyed by the wrapped control's id, while the outer
                // value takes the button's own id below.
                sImageValue = new STableSelectionButtonValue(new STableSelectionValue(norranexControl.getWrappedControl().getControlId()));
            } else {
                sImageValue = new SImageValue();
            }
            sImageValue.setControlId(norranexControl.getControlId());
            sImageValue.setTextValue(norranexControl.getLabel());
            sImageValue.setPath(norranexControl.getImageUrl());
            boolean emptyImageValue = (StringUtils.isEmpty(sImageValue.getPath()) && StringUtils.isEmpty(sImageValue.getTextValue()));
            sImageValue.setEmpty(emptyImageValue);
            result = sImageValue;
        } else if (norranexControl instanceof AdvancedControl) {
            // Reached only by AdvancedControl subclasses that matched none of the specific tests
            // and are not typed as buttons.
            result = SValue.createEmpty();
            result.setControlId(norranexControl.getControlId());
        } else if (norranexControl instanceof MultiplePhotoInput) {
            MultiplePhotoInput photoInput = (MultiplePhotoInput) norranexControl;
            SPhotoSetValue photoSetValue = new SPhotoSetValue(photoInput.getControlId());
            List<SPhotoSetValue.PhotoItem> defaultValues = photoInput.getDefaultValues();
            // A null or empty default list leaves the photo set empty; otherwise every default
            // photo item is added in list order.
            boolean empty = defaultValues == null || defaultValues.isEmpty();
            photoSetValue.setEmpty(empty);
            if (!empty) {
                photoSetValue.addAll(defaultValues);
            }
            result = photoSetValue;
        }
        // Post-processing applies to every value created above. When a formula object is null, the
        // state it governs keeps whatever the value's constructor set.
        if (result != null) {
            Formula enablingFormula = norranexControl.getEnablingFormula();
            if (enablingFormula != null) {
                // The starting enabled state is true when the formula text is empty or the formula
                // is inverted. Example: "a > 1", not inverted, starts disabled. This test uses
                // isEmpty while the viewing test uses isBlank, so a whitespace-only formula counts
                // as present here but as absent for visibility.
                boolean enabled = StringUtils.isEmpty(enablingFormula.getFormula())
                        || enablingFormula.isInverted();
                result.setEnabled(enabled);
            }

            Formula viewingFormula = norranexControl.getViewingFormula();
            if (viewingFormula != null) {
                // The starting visible state is true when the formula text is blank, or when the
                // formula is inverted, as with the enabling formula above.
                boolean visible = StringUtils.isBlank(viewingFormula.getFormula())
                        || viewingFormula.isInverted();
                result.setVisible(visible);
            }

            // A calculated field's own isVisible flag gates both states, so a hidden calculated
            // field ends up disabled and invisible whatever its formulas say.
            if (norranexControl instanceof CalculatedField) {
                result.setEnabled(result.isEnabled() && ((CalculatedField)norranexControl).isVisible());
                result.setVisible(result.isVisible() && ((CalculatedField)norranexControl).isVisible());
            }

            // This check can only lower the enabled state, never raise it, and it leaves
            // visibility untouched. A button whose formula disabled it stays disabled even when
            // the product is purchasable.
            if (norranexControl instanceof SubscriptionButton) {
                boolean visibleSubscriptionButton = isEnabledSubscriptionButton((SubscriptionButton) norranexControl);
                result.setEnabled(result.isEnabled() && visibleSubscriptionButton);
            }
        }
        return result;
    }

    /**
     * Create default SValue for DataType
     *
     * @param type - DataType
     * @return SValue as default
     */
    private static SValue createEmpty(DataType type) {
        // Only NUMBER gets a dedicated class; every other type, date and time types included, gets
        // a plain SValue. A null type makes the enum switch throw NullPointerException.
        SValue result;
        switch (type) {
            case NUMBER:
                result = SNumericValue.createEmpty();
                break;
            default:
                result = SValue.createEmpty();
                break;
        }
        return result;
    }

    private static SValue valueResolver(SValue sValue, Control control) {
        // Returns the given value unchanged when it is non-null; otherwise it returns
        // createNewSValue's default for the control, which itself is null for control kinds that
        // createNewSValue does not handle.
        return sValue == null ? createNewSValue(control) : sValue;
    }

    /**
     * Create new instance of SValue for provided MultipleChoiceList
     *
     * @param multipleChoiceList - MultipleChoiceList norranexControl
     * @return SListValue
     */
    public static SListValue getSListValue(MultipleChoiceList multipleChoiceList) {
        // Passes false, so the data-source item set is created only for lists whose choices come
        // from a data source.
        return getSListValue(multipleChoiceList, false);
    }

    /**
     * needInitialization forces a data-source item set even for lists with static choices. The set
     * is a LinkedHashSet, so items keep insertion order and duplicates collapse. When neither
     * condition holds, the item set is left as SListValue.createEmpty provides it.
     */
    private static SListValue getSListValue(MultipleChoiceList multipleChoiceList, boolean needInitialization) {
        SListValue listValue = SListValue.createEmpty();
        boolean isDataSource = MultipleChoiceList.ChoiceListSource.DATA_SOURCE.equals(multipleChoiceList.getChoiceListSource());
        if (isDataSource || needInitialization) {
            listValue.setDataSourceItems(new LinkedHashSet<DatasourceItem>());
        }
        listValue.setControlId(multipleChoiceList.getControlId());
        return listValue;
    }

    /**
     * Fetches the records behind the selected choice values and adds them to listValue's
     * data-source items, which must already exist. The query runs synchronously on the calling
     * thread. Any exception, such as an unknown data source id, is logged and swallowed, and
     * listValue keeps whatever was added before the failure.
     */
    private static void loadChoiceDataFromDB(ChoiceFromDBOptions dbOptions, Set<String> selectedOptions, SListValue listValue) {
        try {
            String fieldId = dbOptions.getFieldId();
            List<WhereItem> whereItems = new ArrayList<>();
            DataField dataField = NorranexApplication.getConfig().getDataSourceById(dbOptions.getDataSourceId())
                    .getFieldById(fieldId);
            // The selected options are wrapped in brackets so they form a single group. Example:
            // {"Red","Blue"} gives the items LEFT_BRACKET, field = "Red" OR, field = "Blue" OR,
            // RIGHT_BRACKET, which makes one group "(field = Red OR field = Blue)" joined to the
            // rest with AND.
            whereItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
            for (String option : selectedOptions) {
                whereItems.add(new WhereItem(dataField, AdvancedSearchCondition.EQUALS, option.trim(), "OR"));
            }
            whereItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
            SelectDataQuery selectDataQuery = new SelectDataQuery();
            selectDataQuery.setWhereItems(whereItems);
            selectDataQuery.setDataSourceId(dbOptions.getDataSourceId());
            // A page size of Integer.MAX_VALUE asks for all matching rows in a single page.
            selectDataQuery.setPageSize(Integer.MAX_VALUE);
            DataSourceSelectResult dataSourceSelectResult = DataSourceManager.getInstance().selectSync(selectDataQuery);
            if (dataSourceSelectResult.isSuccess()) {
                List<DatasourceItem> items = dataSourceSelectResult.getItems();
                for (DatasourceItem item : items) {
                    // Rows flagged deleted are skipped. A second filter keeps only rows whose raw
                    // stored value is exactly one of the selected strings, so a row whose stored
                    // text differs from the option, for example by surrounding spaces, is not
                    // added.
                    if (!item.isNorranexIsDeleted()) {
                        String rawValue = item.getRawValues().get(fieldId);
                        if (rawValue != null && selectedOptions.contains(rawValue)) {
                            listValue.getDataSourceItems().add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Maps the DS field type string to an empty value of the matching class. "address" and "text"
     * share a plain SValue, and the four date/time strings share SCalendarValue. A null type
     * string makes the switch throw NullPointerException. Any unrecognised string is logged and
     * yields a plain SValue, so callers always receive a non-null value.
     */
    public static SValue getDSFieldNewValue(DSCalculatedField dsCalculatedField) {
        SValue sValue;
        String dsFieldType = dsCalculatedField.getDsFieldType();
        switch (dsFieldType) {
            case "numeric": {
                sValue = SNumericValue.createEmpty();
                break;
            }
            case "boolean": {
                sValue = SBooleanValue.createEmpty();
                break;
            }
            case "address":
            case "text": {
                sValue = SValue.createEmpty();
                break;
            }
            case "image": {
                sValue = SImageValue.createEmpty();
                break;
            }
            case "photoset": {
                sValue = new SPhotoSetValue();
                break;
            }
            case "video": {
                sValue = SVideoValue.createEmpty();
                break;
            }
            case "audio": {
                sValue = SAudioValue.createEmpty();
                break;
            }
            case "date":
            case "time":
            case "fulltime":
            case "datetime": {
                // The calendar format comes from the control's getFieldType, not from the type
                // string that chose this case.
                sValue = SCalendarValue.createEmpty();
                ((SCalendarValue) sValue).setFormat(dsCalculatedField.getFieldType());
                break;
            }
            case "location": {
                sValue = SLocationValue.createEmpty();
                break;
            }
            case "datasourceitem": {
                sValue = new SCalculatedFieldValue();
                break;
            }
            default: {
                sValue = new SValue();
                Timber.e("DS field " + dsCalculatedField.getControlId() + " with unknown data type");
            }
        }
        return sValue;
    }

    public static SValue createControlValue(Control control, DatasourceItem datasourceItem) {
        // The two-argument form never forces a reload, so form inputs read from the record only
        // when their auto-fill is on.
        return createControlValue(control, datasourceItem, false);
    }

    /**
     * Builds a control's value from the record. Each branch reads the record fields its control
     * uses and falls back to valueResolver when nothing was found, so most branches return
     * createNewSValue's default rather than null. datasourceItem may be null: some branches check
     * for it, while others pass it on to DataSourceUtils.
     */
    public static SValue createControlValue(Control control, DatasourceItem datasourceItem, boolean renewData) {
        SValue sValue = null;

        // Tested before the auto-fill gate, so a multiple-photo input always reads its photos from
        // the record, whatever renewData or auto-fill say.
        if (control instanceof MultiplePhotoInput) {
            sValue = DataSourceUtils.getValueFromDatasourceItem(datasourceItem, control);
            if (sValue != null) {
                sValue.setControlId(control.getControlId());
            }
            sValue = valueResolver(sValue, control);
            return sValue;
        } else if (!(control instanceof FormInput) || renewData || ((FormInput) control).isEnableAutoFill()) {
            // A shared branch for simple field-backed inputs: one field lookup, then count and
            // address inputs are rewrapped into their own value classes.
            if (control instanceof TextInput
                    || control instanceof BooleanInput
                    || control instanceof DatetimeInput
                    || control instanceof Image
                    || control instanceof PhotoInput
                    || control instanceof DrawingInput
                    || control instanceof AudioInput
                    || control instanceof RadioGroup
                    || control instanceof AddressInput
                    ) {
                sValue = DataSourceUtils.getValueFromDatasourceItem(datasourceItem, control);
                // Reached only by a CountInput that also matches one of the classes listed above.
                // With a stored value, the text and the record's primary key are copied. Without
                // one, the count starts at the configured minimum; for example a minimum of 1
                // gives "1". Either way the result is non-null, so valueResolver keeps it.
                if (control instanceof CountInput) {
                    SCountValue sCountValue = new SCountValue();
                    if (sValue != null) {
                        sCountValue.setTextValue(sValue.getTextValue());
                        sCountValue.setDSItemPrimaryKey(datasourceItem.getPrimaryKey());
                    } else {
                        sCountValue.setTextValue(String.valueOf(((CountInput) control).getMinValue()));
                    }
                    sValue = sCountValue;
                } else if (control instanceof AddressInput) {
                    // The six address parts are read by fixed raw keys, AddressLine1 through
                    // AddressZip, whatever field id the control is bound to. They are read only
                    // when the control's own field lookup returned something. Otherwise an address
                    // value with no address is returned, and it is not replaced by a default.
                    SAddressInputValue sAddressInputValue = new SAddressInputValue(control.getControlId());
                    if (sValue != null) {
                        SAddressInputValue.Address address = new SAddressInputValue.Address()
                                .setline1(datasourceItem.getRawValues().get("AddressLine1"))
                                .setline2(datasourceItem.getRawValues().get("AddressLine2"))
                                .setCity(datasourceItem.getRawValues().get("AddressCity"))
                                .setState(datasourceItem.getRawValues().get("AddressState"))
                                .setCountry(datasourceItem.getRawValues().get("AddressCountry"))
                                .setZip(datasourceItem.getRawValues().get("AddressZip"));
                        sAddressInputValue.setAddress(address);
                    }
                    sValue = sAddressInputValue;
                }

                // The id is set after any rewrapping so the final object carries the control id.
                if (sValue != null) {
                    sValue.setControlId(control.getControlId());
                }
                sValue = valueResolver(sValue, control);
            } else if (control instanceof CodeInput) {
                sValue = DataSourceUtils.getCodeValueFromDatasourceItem((CodeInput) control, datasourceItem);
                sValue = valueResolver(sValue, control);
            } else if (control instanceof DocumentUploadInput) {
                sValue = DataSourceUtils.getDocumentValueFromDataSource((DocumentUploadInput) control, datasourceItem);
                sValue = valueResolver(sValue, control);
            } else if (control instanceof AudioPlayer) {
                final AudioPlayer audioPlayer = (AudioPlayer) control;
                // Reads the player's media field; when it is absent, valueResolver supplies the
                // static media URL from createNewSValue.
                SValue valueDS = DataSourceUtils.getValueFromDSByFiledId(datasourceItem, audioPlayer.getMediaFieldId());
                if (valueDS != null) {
                    sValue = valueDS.clone(control.getControlId());
                }
                sValue = valueResolver(sValue, control);
            } else if (control instanceof VideoPlayer) {
                final VideoPlayer videoPlayer = (VideoPlayer) control;
                sValue = DataSourceUtils.getVideoValueFromDatasourceItem(videoPlayer, datasourceItem);
                sValue = valueResolver(sValue, control);
                // With no media field configured, the static media URL overrides the path; the
                // thumbnail follows the same rule. The casts rely on the resolved value being an
                // SVideoValue, which createNewSValue's VideoPlayer branch produces.
                if (StringUtils.isEmpty(videoPlayer.getMediaFieldId())) {
                    ((SVideoValue) sValue).setPath(videoPlayer.getMediaUrl());
                }
                if (StringUtils.isEmpty(videoPlayer.getThumbnailFieldId())) {
                    ((SVideoValue) sValue).setThumbnail(videoPlayer.getThumbnailUrl());
                }
            } else if (control instanceof VideoInput) {
                sValue = DataSourceUtils.getVideoValueFromDatasourceItem((VideoInput) control, datasourceItem);
                sValue = valueResolver(sValue, control);
            } else if (control instanceof ChartControl) {
                sValue = DataSourceUtils.getValueFromDatasourceItem(datasourceItem, control);
                if (sValue != null) {
                    sValue.setControlId(control.getControlId());
                }
                sValue = valueResolver(sValue, control);
            } else if (control instanceof LocationInput) {
                // The cast requires the field lookup for a location input to yield an
                // SLocationValue. When it yields null, valueResolver gives the default, which may
                // be the device's current location if the control asks for it.
                SLocationValue locationValue = (SLocationValue) DataSourceUtils.getValueFromDatasourceItem(datasourceItem, control);
                if (locationValue != null) {
                    locationValue.setControlId(control.getControlId());
                    LocationInput locationInput = ((LocationInput) control);
                    FieldId addressFieldId = locationInput.getAddressFieldId();
                    // The address and map-image fields are optional, and each is tested against
                    // this record's data source with isDontUse before it is read.
                    if (!addressFieldId.isDontUse(datasourceItem.getDataSourceId())) {
                        SValue addressValue = DataSourceUtils.getValueFromDSByFiledId(datasourceItem, addressFieldId.getId());
                        if (addressValue != null) {
                            locationValue.setDescription(addressValue.toString());
                        }
                    }
                    FieldId mapImageFieldId = locationInput.getMapImageFieldId();
                    if (!mapImageFieldId.isDontUse(datasourceItem.getDataSourceId())) {
                        SValue imageSValue = DataSourceUtils.getValueFromDSByFiledId(datasourceItem, mapImageFieldId.getId());
                        if (imageSValue != null) {
                            locationValue.setPath(imageSValue.toString());
                        }
                    }
                    // A stored map image wins; only a non-empty location still lacking a path gets
                    // a URL computed from its coordinates.
                    if (!locationValue.isEmpty() && StringUtils.isBlank(locationValue.getPath())) {
                        locationValue.setPath(LocationUtils.getMapImageUrl(locationValue.getLatitude(), locationValue.getLongitude()));
                    }
                }
                sValue = valueResolver(locationValue, control);
            } else if (control instanceof AbstractTableInput) {
                // Child rows need a parent record; with none, the default empty table is returned.
                // The child query is built from the parent record and the table's data source and
                // runs synchronously. Each non-deleted child becomes an SFormValue filled by
                // recursive calls that pass the same renewData. The rows are then recalculated
                // together.
                if (datasourceItem != null) {
                    try {
                        AbstractTableInput tableInput = (AbstractTableInput) control;
                        final List<Control> controls = tableInput.getControls();
                        SelectDataQuery selectDataQuery = DataSourceUtils.composeChildDataSourceSelectQuery(datasourceItem, tableInput.getDataSourceId());
                        final DataSourceSelectResult dsSelectResult = DataSourceManager.getInstance().selectSync(selectDataQuery);
                        final STableInputValue tableInputValue = new STableInputValue(tableInput.getControlId());
                        // rows filled before a failure are kept
                        sValue = tableInputValue;
                        for (DatasourceItem item : dsSelectResult.getItems()) {
                            if (!item.isNorranexIsDeleted()) {
                                SFormValue form = new SFormValue(tableInput.getControlId());
                                for (Control child : controls) {
                                    SValue childValue = createControlValue(child, item, renewData);
                                    if (childValue != null) {
                                        // Null child values are left out of the row, and each
                                        // child value is re-stamped with its own control id before
                                        // it is added.
                                        childValue.setControlId(child.getControlId());
                                        form.addControlValue(childValue);
                                    }
                                }
                                form.setDatasourceItem(item);
                                tableInputValue.add(form);
                            }
                        }
                        // Runs once, after all rows are added, so recalculation sees the whole
                        // table.
                        TableUtils.fullRecalculateTableRows(tableInputValue, tableInput);
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
                sValue = valueResolver(sValue, control);
            } else if (control instanceof MultipleChoiceList) {
                MultipleChoiceList multipleChoiceList = (MultipleChoiceList) control;
                SValue itemValue = DataSourceUtils.getValueFromDatasourceItem(datasourceItem, control);
                if (itemValue != null) {
                    String data = itemValue.getTextValue();
                    if (StringUtils.isNotEmpty(data)) {
                        SListValue listValue = getSListValue(multipleChoiceList, multipleChoiceList.isEnableAutoFill() || renewData);

                        Set<String> values;

                        if (MultipleChoiceList.SelectionType.MULTIPLE.equals(multipleChoiceList.getSelectionType())) {
                            // For multiple selection the stored text is split on commas, trimmed,
                            // and empty pieces dropped. Example: "Red, Blue,,Green " gives {Red,
                            // Blue, Green} in that order. Single selection keeps the whole text as
                            // one entry, commas included. Null or empty stored text leaves sValue
                            // null, and the default is used.
                            values = Sets.newLinkedHashSet(Splitter
                                    .on(',')
                                    .trimResults()
                                    .omitEmptyStrings()
                                    .split(data));
                        } else {
                            values = Sets.newLinkedHashSet();
                            values.add(data);
                        }


                        // When auto-fill is on or a reload is forced, data-source lists with DB
                        // options also load the matching records, and the values are added to the
                        // existing data set. Otherwise the data is replaced by a fresh copy.
                        // Either way the data holds its own entries, separate from the set stored
                        // as initial data.
                        if (multipleChoiceList.isEnableAutoFill() || renewData) {
                            if (multipleChoiceList.getChoiceListSource() == MultipleChoiceList.ChoiceListSource.DATA_SOURCE
                                    && multipleChoiceList.getDbOptions() != null) {
                                loadChoiceDataFromDB(multipleChoiceList.getDbOptions(), values, listValue);
                            }
                            listValue.getData().addAll(values);
                        } else {
                            listValue.setData(Sets.newLinkedHashSet(values));
                        }
                        listValue.setInitialData(values);

                        listValue.setEmpty(false);
                        sValue = listValue;
                    }
                }
                sValue = valueResolver(sValue, control);
            } else if (control instanceof Label || control instanceof AdvancedLabel) {
                // A location stored in a label's field is flattened to text with toString, so a
                // label always gets a plain text value.
                sValue = DataSourceUtils.getValueFromDatasourceItem(datasourceItem, control);
                if (sValue != null) {
                    sValue.setControlId(control.getControlId());
                }
                if (sValue instanceof SLocationValue) {
                    SLocationValue locationValue = (SLocationValue) sValue;
                    sValue = new SValue(control.getControlId());
                    sValue.setTextValue(locationValue.toString());
                }
                sValue = valueResolver(sValue, control);
            } else if (control instanceof VideoButton) {
                VideoButton videoControl = (VideoButton) control;
                // The field is read only when a record exists and the field is in use. The stored
                // URL is reduced to a video id, and when nothing is read the button's configured
                // YouTube id is used.
                if (datasourceItem != null && !videoControl.getFieldId().isDontUse()) {
                    sValue = DataSourceUtils.getValueFromDSByFiledId(datasourceItem, videoControl.getFieldId().getId());
                    if (sValue != null) {
                        sValue.setControlId(control.getControlId());
                        sValue.setTextValue(VideoButton.getVideoIdFromUrl(sValue.getTextValue()));
                    }
                }
                sValue = valueResolver(sValue, control);
            } else if (control instanceof PDFViewerControl) {
                // The record's text becomes the URL of a web value in PDF mode; when it is absent,
                // the control's static URL is used.
                sValue = DataSourceUtils.getValueFromDatasourceItem(datasourceItem, control);
                if (sValue != null) {
                    SWebViewValue sWebViewValue = new SWebViewValue(control.getControlId());
                    sWebViewValue.setPDFViewer(true);
                    sWebViewValue.setUrl(sValue.getTextValue());
                    sValue = sWebViewValue;
                }
                sValue = valueResolver(sValue, control);
            } else if (control instanceof BrowserButton) {
                BrowserButton browserButton = (BrowserButton) control;
                // Either field alone is enough to build the web value. The HTML and URL come from
                // the record, and the zip, code source, index path and tab settings come from the
                // control. When neither field is found, createNewSValue uses the control's static
                // URL and HTML.
                SValue urlValue = DataSourceUtils.getValueFromDSByFiledId(datasourceItem, browserButton.getUrlFieldId());
                SValue htmlValue = DataSourceUtils.getValueFromDSByFiledId(datasourceItem, browserButton.getHtmlFieldId());
                if (htmlValue != null || urlValue != null) {
                    SWebViewValue sWebViewValue = new SWebViewValue(control.getControlId());
                    if (htmlValue != null) {
                        sWebViewValue.setHtml(htmlValue.getTextValue());
                    }
                    if (urlValue != null) {
                        sWebViewValue.setUrl(urlValue.getTextValue());
                    }
                    sWebViewValue.setZipFileUrl(browserButton.getZipFileUrl());
                    sWebViewValue.setCodeSource(browserButton.getCodeSource());
                    sWebViewValue.setIndexPath(browserButton.getIndexPath());
                    sWebViewValue.setNewWebTab(browserButton.isNewWebTab());
                    sValue = sWebViewValue;
                }
                sValue = valueResolver(sValue, control);
            } else if (control instanceof MapButton) {
                MapButton mapButton = (MapButton) control;
                // The cast requires the location field to yield an SLocationValue. Both branches
                // build a one-entry list: the record's location with an optional pin description,
                // or else the button's configured location. The value is never null, so
                // valueResolver keeps it.
                SLocationValue locationValue = (SLocationValue) DataSourceUtils.getValueFromDSByFiledId(datasourceItem, mapButton.getLocationFieldId());
                if (locationValue != null) {
                    SValue descValue = DataSourceUtils.getValueFromDSByFiledId(datasourceItem, mapButton.getPinFieldId());
                    if (descValue != null) {
                        locationValue.setDescription(descValue.getTextValue());
                    }

                    SLocationListValue locationListValue = new SLocationListValue(control.getControlId());
                    List<SLocationValue> locationList = new ArrayList<>();
                    locationList.add(locationValue);

                    locationListValue.setData(locationList);
                    sValue = locationListValue;
                } else {
                    SLocationListValue locationListValue = new SLocationListValue(control.getControlId());
                    List<SLocationValue> locationList = new ArrayList<>();
                    locationList.add(mapButton.getLocation());
                    locationListValue.setData(locationList);

                    sValue = locationListValue;
                }

                sValue = valueResolver(sValue, control);

            } else if (control instanceof PdfFormControl) {
                PdfFormControl pdfFormControl = (PdfFormControl) control;
                SPdfFormValue sPdfFormValue = new SPdfFormValue();
                sPdfFormValue.setControlId(control.getControlId());
                // The path comes from the record field when a PDF URL field id is set and a record
                // exists; otherwise it is the form template. This branch never falls back to
                // valueResolver, and the record, possibly null, is attached as-is.
                if (StringUtils.isNotBlank(pdfFormControl.getPdfUrlFieldId()) && datasourceItem != null) {
                    sPdfFormValue.setPath(DataSourceUtils.getValueFromDSByFiledId(datasourceItem, pdfFormControl.getPdfUrlFieldId()).getTextValue());
                } else {
                    sPdfFormValue.setPath(pdfFormControl.getPdfFormTemplate());
                }
                sPdfFormValue.setDataSourceItem(datasourceItem);
                sValue = sPdfFormValue;
            } else if (control instanceof UniversalForm
                    && ((UniversalForm) control).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW) {
                UniversalForm universalForm = (UniversalForm) control;
                SFormValue form = new SFormValue(control.getControlId());
                sValue = form;
                // The embedded form starts from a new empty record whose parent is the current
                // record, so it begins blank but linked to its parent. The mode follows the same
                // ADD/UPDATE mapping as createNewSValue.
                DatasourceItem item = DatasourceItem.createEmpty();
                form.setDatasourceItem(item);
                item.setParentItem(datasourceItem);
                FormAction action = universalForm.getDataSourceAction();
                if (action != null) {
                    switch (action.getSubmissionType()) {
                        case ADD: {
                            form.setMode(SFormValue.MODE_ADD);
                            break;
                        }
                        case UPDATE: {
                            form.setMode(SFormValue.MODE_EDIT);
                            break;
                        }
                    }
                }
            } else if (control instanceof PDFButton) {
                SPdfButtonValue sPdfButtonValue = new SPdfButtonValue(control.getControlId());
                PDFButton pdfButton;
                // pdfButton is assigned inside the condition, and only when a record exists,
                // because && short-circuits. The else branch therefore casts again. Without a
                // record, or when the field is marked unused, the control's static URL is used.
                if (datasourceItem != null && !(pdfButton = (PDFButton) control).getFieldId().isDontUse()) {
                    sPdfButtonValue.setPdfUrl(DataSourceUtils.getValueFromDSByFiledId(datasourceItem, pdfButton.getFieldId().getId()).getTextValue());
                } else {
                    sPdfButtonValue.setPdfUrl(((PDFButton) control).getUrl());
                }
                // The not-loaded image is the primary image URL and the loaded image is the second
                // URL. The label here comes from the title, whereas createNewSValue uses the
                // label, and the empty flag is not set.
                sPdfButtonValue.setPath(control.getImageUrl());
                sPdfButtonValue.setTextValue(control.getTitle());
                sPdfButtonValue.setNotLoadedImageUrl(control.getImageUrl());
                sPdfButtonValue.setLoadedImageUrl(((PDFButton) control).getImageUrl2());
                sValue = sPdfButtonValue;
            } else if (control instanceof ScannerDetailControl) {
                // Built only from the control's configuration: QR content and camera choice.
                // Actions are always shown.
                SScannerDetailValue sScannerDetailValue = new SScannerDetailValue();
                sScannerDetailValue.setControlId(control.getControlId());
                ScannerDetailControl scannerControl = (ScannerDetailControl) control;
                sScannerDetailValue.setContent(scannerControl.getQrCodeContent());
                sScannerDetailValue.setUseFrontCamera(scannerControl.isUseFrontCamera());
                sScannerDetailValue.setNotShowActions(false);

                sValue = sScannerDetailValue;
            } else if (control instanceof MultiTabControl) {
                MultiTabControl multiTabControl = (MultiTabControl) control;
                // Only FRAME-typed multi-tab controls get a container. Each ExpandedNorranexPage
                // becomes a page keyed by its page id, and other page kinds are skipped. Like the
                // framed form, it gets an empty record linked to the current one.
                if (ControlType.FRAME.equals(control.getControlType())) {
                    SContainerValue sContainerValue = new SContainerValue(control.getControlId());
                    List<NorranexPage> pages = multiTabControl.getPages();
                    if (pages != null) {
                        for (NorranexPage page : pages) {
                            if (page instanceof ExpandedNorranexPage) {
                                String pageId = ((ExpandedNorranexPage) page).getPageId();
                                SContainerValue.Page ePage = new SContainerValue.Page(pageId);
                                sContainerValue.addPage(ePage);
                            }
                        }
                    }
                    DatasourceItem item = DatasourceItem.createEmpty();
                    sContainerValue.setDatasourceItem(item);
                    item.setParentItem(datasourceItem);
                    sValue = sContainerValue;
                } else {
                    sValue = valueResolver(sValue, control);
                }
            } else {
                // Any other control kind, or a form input gated out above, gets createNewSValue's
                // default.
                sValue = valueResolver(sValue, control);
            }
        } else {
            sValue = valueResolver(sValue, control);
        }

        return sValue;
    }

    /**
     * Decides whether a subscription button may be enabled. It returns false whenever the config,
     * its purchase config or the purchases info is missing. Once those exist, the product must
     * also appear in the purchase config.
     */
    private static boolean isEnabledSubscriptionButton(SubscriptionButton subscriptionButton) {
        Config config = NorranexApplication.getConfig();
        if (config == null) {
            return false;
        }
        PurchaseConfig purchaseConfig = config.getPurchaseConfig();
        if (purchaseConfig == null) {
            return false;
        }
        NorranexApplication norranexApplication = NorranexApplication.getInstance();
        PurchasesInfo purchasesInfo = norranexApplication.getPurchasesInfo();
        if (purchasesInfo == null) {
            return false;
        }
        final String productId = subscriptionButton.getProductId();
        // button enabled only for a product from the config that isn't purchased yet
        if (!PurchaseHelper.containsInPurchaseConfig(purchaseConfig, productId)) {
            return false;
        }
        // An existing purchase record decides directly: enabled unless its state is PURCHASED, so
        // a pending purchase still leaves the button enabled.
        Purchase purchase = purchasesInfo.getPurchase(productId);
        if (purchase == null) {
            SkuDetails skuDetails = purchasesInfo.getSkuDetails(productId);
            if (skuDetails == null) {
                return false;
            }
            // Without a purchase record, SKU details are required. SUBS products check the global
            // subscription flag and other types check the ad-removal flag; both are app-wide flags
            // rather than per-product ones. The button is enabled when that flag is not set.
            boolean isSubscription = BillingClient.SkuType.SUBS.equals(skuDetails.getType());
            return !(isSubscription ? PurchaseHelper.isSubscriptionPurchased() : PurchaseHelper.isAdRemovePurchased());
        }
        return purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED;
    }
}
