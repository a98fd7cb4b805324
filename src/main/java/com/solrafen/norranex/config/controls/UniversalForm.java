/*
 * Declares what a submittable form control exposes: its messages, button visibility, behaviour
 * after submit, report sharing, actions and server-side data options. Two enums convert between
 * configuration strings and constants by exact match and fall back to NONE for unknown values.
 * Integer constants give numeric codes for frame types and submit button types.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.SubmitConfirmationSettings;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.utils.ServerSearchConditions;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public interface UniversalForm extends Control, PdfForm, ServerFilteredControl, Serializable {
    String getReportDialogText();

    String getSubmitStartedMessage();

    String getSuccessfulSubmitMessage();

    String getSubmitButtonLabel();

    ActionAfterSubmit getActionAfterSubmit();

    boolean isEnableFormReportSharing();

    FormReportSharingMode getFormReportSharingMode();

    boolean isShowClearButton();

    boolean isShowSubmitButton();

    boolean isShowResetButton();

    boolean isPercent();

    @Deprecated
    boolean isCalculator();

    boolean isAllowUserChooseFormat();

    boolean isShowMessages();

    boolean isUseInvisibleFormMode();

    FormAction getDataSourceAction();

    FormAction getEmailAction();

    void setFrameType(FrameType frameType);

    FrameType getFrameType();

    List<FormAction> getActions();

    @Deprecated
    void setActions(List<FormAction> actions);

    enum ActionAfterSubmit {
        CLOSE("Close"), RESET("Reset"), CLEAR("Clear"), NONE("none");

        private final String value;

        private ActionAfterSubmit(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * The match uses equals on the stored value, so it is case-sensitive; "Close" gives CLOSE,
         * while "close", null or any unknown text gives NONE.
         */
        public static ActionAfterSubmit fromValue(String v) {
            for (ActionAfterSubmit c : ActionAfterSubmit.values()) {
                if (c.getValue().equals(v)) {
                    return c;
                }
            }
            return NONE;
        }
    }

    @Deprecated
    enum FrameType {
        BUTTON_VIEW, FRAMED_VIEW, FULLSCREEN_VIEW, FIXED_VIEW
    }

    enum FormReportSharingMode {
        ALWAYS("always"), SAVE("save"), BY_USER_CHOICE("byUser\u0421hoice"), BY_INPUT_CHOICE("byInputChoice"), SAVE_OPTIONAL_VIEW("saveOptionalView"), NONE("none");

        private final String value;

        private FormReportSharingMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Same lookup as ActionAfterSubmit.fromValue: an exact, case-sensitive match on the stored
         * string, with NONE for null or unknown input.
         */
        public static FormReportSharingMode fromValue(String v) {
            for (FormReportSharingMode c : FormReportSharingMode.values()) {
                if (c.getValue().equals(v)) {
                    return c;
                }
            }
            return NONE;
        }
    };

    /**
     * These codes follow the declaration order of FrameType, so each equals the ordinal of its
     * enum constant, e.g. FRAME_TYPE_FIXED 3 and FIXED_VIEW.ordinal() 3.
     */
    int FRAME_TYPE_BUTTON = 0;
    int FRAME_TYPE_FRAMED = 1;
    int FRAME_TYPE_FULLSCREEN = 2;
    int FRAME_TYPE_FIXED = 3;

    /**
     * 16 and 32 are each a single distinct bit, so the two submit button types never share a bit.
     */
    int SUBMIT_BUTTON_TYPE_SUBMIT = 16;
    int SUBMIT_BUTTON_TYPE_SAVE = 32;

    boolean isSubmitButtonOnEachPage();
    SubmitConfirmationSettings getPopupSettings();
    String getBooleanInputForChoiceId();
    Collection<Integer> getConnectedDatasources();
    List<SortOption> getServerSortOptions();
    ServerSearchConditions getUpdateActionServerFilter();
    int getSubmitButtonType();
    AutoFillSettings getAutoFillSettings();
    Integer getFreeSubmissionsLimit();
}
