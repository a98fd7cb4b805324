/*
 * Builds an advanced control from a button's JSON properties, choosing the concrete class from the
 * button name with a trailing "Tab" and then "Button" removed. After the type-specific setup,
 * every control gets dynamic add and update forms registered in the Config under derived ids, plus
 * a detail wrapper when it has detail view controls. The control type then decides whether the
 * original button wraps the control or is replaced by it. Callers must keep the returned button,
 * because for INVISIBLE and FRAME it is the control itself. A name with no matching case throws
 * InvalidParameterException.
 */
package com.solrafen.norranex.config.parsers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.AdSettings;
import com.solrafen.norranex.config.controls.AdvancedControlBase;
import com.solrafen.norranex.config.controls.AdvancedGalleryControl;
import com.solrafen.norranex.config.controls.AdvancedListControl;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.CalendarButton;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.FormReportList;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.config.controls.ShoppingCart;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.dynamic.AdvancedControlCustomForm;
import com.solrafen.norranex.config.controls.dynamic.AdvancedControlDefaultForm;
import com.solrafen.norranex.config.controls.dynamic.AdvancedControlDetailWrapper;
import com.solrafen.norranex.config.controls.dynamic.AdvancedMapToListWrapper;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.Utils;

import java.security.InvalidParameterException;
import java.util.List;

public class AdvancedControlParser {

    public static NorranexButton parse(String name, JsonObject controlProperties, NorranexButton button, Gson gson, Config config) {
        JsonObject controlJson = controlProperties.get("control").getAsJsonObject();
        // Only suffixes are stripped, "Tab" first and then "Button". So "AdvancedListButtonTab"
        // becomes "AdvancedList", but "AdvancedListTabButton" becomes "AdvancedListTab" and falls
        // through to the default case.
        String rawType = name.replaceAll("(Tab$)", "").replaceAll("(Button)$", "");

        AdvancedControlBase control;

        switch (rawType) {

            case "AdvancedMap":
                AdvancedMapControl mapControl = new AdvancedMapControl(button);
                mapControl.fromJson(controlJson, config, gson);
                control = mapControl;

                // The map also gets a list-view wrapper registered as a dynamic control. The
                // wrapper's id is stored on the map so its list representation can be found by id.
                AdvancedMapToListWrapper wrapper = new AdvancedMapToListWrapper(mapControl);
                config.addDynamicControl(wrapper.getControlId(), wrapper);
                mapControl.setListRepresentationControlId(wrapper.getControlId());
                break;

            case "AdvancedList":
                control = new AdvancedListControl(button);
                control.fromJson(controlJson, config, gson);
                break;

            case "TableSelectionInput":
                control = new TableSelectionControl(button);
                control.fromJson(controlJson, config, gson);
                break;

            case "AdvancedGallery":
                control = new AdvancedGalleryControl(button);
                control.fromJson(controlJson, config, gson);
                break;

            case "Calendar":
                control = new CalendarButton(button);
                control.fromJson(controlJson, config, gson);
                break;

            case "FormReportList":
                control = new FormReportList(button);
                control.fromJson(controlJson, config, gson);
                break;

            case "ShoppingCartControl":
                ShoppingCart cart = new ShoppingCart(button);
                control = cart;
                control.fromJson(controlJson, config, gson);
                // Unlike the optional keys below, showPayButton is read without a has check, so it
                // must be present for a cart; only 1 turns the pay button on.
                cart.setShowPayButton(controlProperties.get("showPayButton").getAsInt() == 1);
                if (cart.isShowPayButton()) {
                    String paymentControlId;
                    // An explicit paymentFormCtrlId is reused as given. Otherwise a payment form
                    // is built from standardPaymentFormView with the id button id plus
                    // "_paymentform", e.g. "c12" gives "c12_paymentform".
                    if (controlProperties.has("paymentFormCtrlId")) {
                        paymentControlId = controlProperties.get("paymentFormCtrlId").getAsString();
                    } else {
                        paymentControlId = button.getControlId() + "_paymentform";

                        JsonObject paymentFormControlJson = controlProperties.get("standardPaymentFormView").getAsJsonObject();
                        PaymentControl paymentControl = new PaymentControl(paymentFormControlJson);
                        paymentControl.setControlId(paymentControlId);
                        PagesParser.parse(paymentControl, paymentFormControlJson, gson, config);
                        // The action list is read only after PagesParser.parse has run, and
                        // "submitPayment" is appended to it before being written back.
                        List<FormAction> actions = paymentControl.getActions();
                        FormAction submitPaymentAction = new FormAction("submitPayment");
                        actions.add(submitPaymentAction);
                        paymentControl.setActions(actions);
                        paymentControl.setDefaultForm(true);
                        paymentControl.setTitle(paymentFormControlJson.get("title").getAsString());
                        // Registering the generated form in the control map is what lets the
                        // cart's paymentFormCtrlId resolve to it.
                        config.addControlToControlMap(paymentControl);
                    }

                    cart.setPaymentFormCtrlId(paymentControlId);
                }
                break;

            default:
                throw new InvalidParameterException("Unknown type of advanced control: " + rawType);

        }

        if (controlProperties.has("availableForSubscribersOnly")) {
            control.setAvailableForSubscribersOnly(controlProperties.get("availableForSubscribersOnly").getAsInt() == 1);
        }
        // A custom add form keeps its real id inside an AdvancedControlCustomForm registered under
        // the suffixed id, and the control is repointed to that id, e.g. "form7" becomes
        // "form7_add". Without a custom form, a default form is registered under the control id
        // plus "_add".
        if (control.isCustomAddForm()) {
            String realAddFormId = control.getAddFormControlId();
            String convertedId = realAddFormId + "_add";
            config.addDynamicControl(convertedId, new AdvancedControlCustomForm(control, realAddFormId, DataSourceEnums.SubmissionType.ADD));
            control.setAddFormControlId(convertedId);
        } else {
            String defaultAddControlId = control.getControlId() + "_add";
            control.setAddFormControlId(defaultAddControlId);
            config.addDynamicControl(defaultAddControlId,
                    new AdvancedControlDefaultForm(control, DataSourceEnums.SubmissionType.ADD, defaultAddControlId));
        }

        // Same scheme for updates, with the "_update" suffix and the UPDATE submission type.
        if (control.isCustomUpdateForm()) {
            String realUpdateFormId = control.getUpdateFormControlId();
            String convertedId = realUpdateFormId + "_update";
            config.addDynamicControl(convertedId, new AdvancedControlCustomForm(control, realUpdateFormId, DataSourceEnums.SubmissionType.UPDATE));
            control.setUpdateFormControlId(convertedId);
        } else {
            String defaultUpdateControlId = control.getControlId() + "_update";
            control.setUpdateFormControlId(defaultUpdateControlId);
            config.addDynamicControl(defaultUpdateControlId,
                    new AdvancedControlDefaultForm(control, DataSourceEnums.SubmissionType.UPDATE, defaultUpdateControlId));
        }

        if (control.getDetailViewControls() != null) {
            AdvancedControlDetailWrapper detailViewWrapper = new AdvancedControlDetailWrapper(control);
            config.addDynamicControl(detailViewWrapper.getControlId(), detailViewWrapper);
        }
        ControlType advancedControlType = control.getControlType();
        // A missing control type defaults to FULL_SCREEN and is written back so later reads of the
        // control agree.
        if (advancedControlType == null) {
            advancedControlType = ControlType.FULL_SCREEN;
            control.setControlType(advancedControlType);
        }
        switch (advancedControlType) {
            case FULL_SCREEN:
                // In full-screen mode the button gets a fresh guid as its id, and the control is
                // registered in the control map and hung off the button. Ad settings come from the
                // inner "control" JSON. The enabling and viewing formulas are then cleared on the
                // control itself.
                button.setControlId(Utils.guid());
                config.addControlToControlMap(control);
                button.setControl(control);
                button.setAdSettings(AdSettings.parse(controlJson));

                control.setEnablingFormula(null);
                control.setViewingFormula(null);
                break;
            case INVISIBLE:
            case FRAME:
                // For INVISIBLE and FRAME the control replaces the button as the result, so the
                // title below is set on the control and the original button is dropped.
                button = control;
                break;
            default:
                break;
        }
        // Maps take their title from the annotation view title; every other type uses the
        // control's own title.
        button.setTitle((control instanceof AdvancedMapControl) ? ((AdvancedMapControl) control).getAnnotationViewTitle() : control.getTitle());

        return button;
    }

}
