/*
 * Maps one form-submission task to a row of the "SubmitTasks" table through ORMLite annotations.
 * The submitted form value and its actions are stored as serialized blobs, next to timestamps, a
 * finished flag, the user's report format choice, a linked SubmitInfoRecord and a prepared flag.
 * The form control itself is kept as a string, with a separate enum column naming its concrete
 * class. The nested UniversalFormControlType converts in both directions between that tag and a
 * UniversalForm subclass. UserChosenReportType pairs each report format with an int code.
 */
package com.solrafen.norranex.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.SignUpControl;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.UniversalFormControl;
import com.solrafen.norranex.config.controls.dynamic.AdvancedControlCustomForm;
import com.solrafen.norranex.config.controls.dynamic.AdvancedControlDefaultForm;
import com.solrafen.norranex.config.controls.dynamic.AdvancedControlDetailWrapper;
import com.solrafen.norranex.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.norranex.database.Actions;
import com.solrafen.norranex.values.SFormValue;

import java.util.Date;

@DatabaseTable(tableName = "SubmitTasks")
public class FormSubmitTaskRecord {

    /**
     * ORMLite builds loaded rows through this no-arg constructor, so every new object starts with
     * an empty Actions and the DEFAULT report type. Stored column values then overwrite both when
     * a row is read.
     */
    public FormSubmitTaskRecord() {
        this.actions = new Actions();
        this.userChosenReportType = UserChosenReportType.DEFAULT;
    }

    /**
     * DataType.SERIALIZABLE writes the object with Java serialization into a byte column, so
     * SFormValue must be Serializable. Changing its class shape can make older rows unreadable.
     */
    @DatabaseField(columnName = "formValue", dataType = DataType.SERIALIZABLE)
    private SFormValue formValue;

    @DatabaseField(columnName = "actions", dataType = DataType.SERIALIZABLE)
    private Actions actions;

    /**
     * The database assigns this key on insert, so it stays null until the record has been created.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "createdAt")
    private Date createdAt;

    @DatabaseField(columnName = "lastUpdateAt")
    private Date lastUpdateAt;

    @DatabaseField(columnName = "finished")
    private boolean finished;

    /**
     * ORMLite stores an enum by its constant name by default, so renaming a constant breaks rows
     * that already hold it. The int code in the enum plays no part in this column.
     */
    @DatabaseField(columnName = "user_format")
    private UserChosenReportType userChosenReportType;

    /**
     * The column holds only the foreign id. On create, foreignAutoCreate also inserts a
     * SubmitInfoRecord that has no id yet. On query, foreignAutoRefresh loads the full linked
     * object instead of an id-only shell.
     */
    @DatabaseField(columnName = "submitInfo", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private SubmitInfoRecord submitInfo;

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    public Integer getId() {
        return id;
    }

    public Actions getActions() {
        return actions;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setLastUpdateAt(Date lastUpdateAt) {
        this.lastUpdateAt = lastUpdateAt;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public UserChosenReportType getUserChosenReportType() {
        return userChosenReportType;
    }

    public void setUserChosenReportType(UserChosenReportType userChosenReportType) {
        this.userChosenReportType = userChosenReportType;
    }

    /**
     * Each constant carries an int code that is independent of its ordinal. fromValue is the only
     * way to turn a code back into a constant.
     */
    public enum UserChosenReportType {
        DEFAULT(0),
        XLS(1),
        PDF(2),
        BOTH(3);

        private final int value;

        UserChosenReportType(int value) {
            this.value = value;
        }

        /**
         * Scans all constants for a matching code, for example 2 gives PDF. Any unknown code, such
         * as 7, falls back to DEFAULT rather than returning null or throwing.
         */
        public static UserChosenReportType fromValue(int value) {
            for (UserChosenReportType type : UserChosenReportType.values()) {
                if (type.value == value) {
                    return type;
                }
            }

            return UserChosenReportType.DEFAULT;
        }
    }

    @DatabaseField(columnName = "universalFormControl")
    private String universalFormControl;

    /**
     * Stored by constant name, like the report type. Pass it to getClazz to learn which
     * UniversalForm subclass the string in universalFormControl belongs to.
     */
    @DatabaseField(columnName = "universalFormControlType")
    private UniversalFormControlType universalFormControlType;

    @DatabaseField(columnName = "isSuccessfullyPrepared")
    private boolean isSuccessfullyPrepared;

    @DatabaseField(columnName = "formRequestId")
    private String formRequestId;

    public SubmitInfoRecord getSubmitInfo() {
        return submitInfo;
    }

    public void setSubmitInfo(SubmitInfoRecord submitInfo) {
        this.submitInfo = submitInfo;
    }

    public String getUniversalFormControl() {
        return universalFormControl;
    }

    public void setUniversalFormControl(String universalFormControl) {
        this.universalFormControl = universalFormControl;
    }

    public UniversalFormControlType getUniversalFormControlType() {
        return universalFormControlType;
    }

    public void setUniversalFormControlType(UniversalFormControlType universalFormControlType) {
        this.universalFormControlType = universalFormControlType;
    }

    public boolean isSuccessfullyPrepared() {
        return isSuccessfullyPrepared;
    }

    public void setSuccessfullyPrepared(boolean succeed) {
        isSuccessfullyPrepared = succeed;
    }

    public String getFormRequestId() {
        return formRequestId;
    }

    public void setFormRequestId(String formRequestId) {
        this.formRequestId = formRequestId;
    }

    public enum UniversalFormControlType {
        ADVANCED_CONTROL_CUSTOM_FORM,
        ADVANCED_CONTROL_DEFAULT_FORM,
        ADVANCED_CONTROL_DETAIL_WRAPPER,
        LIST_INPUT_ADD_EDIT_FORM,
        LOGIN_CONTROL,
        SIGN_UP_CONTROL,
        PAYMENT_CONTROL,
        PDF_FORM_CONTROL,
        UNIVERSAL_FORM_CONTROL;

        /**
         * A null controlType throws NullPointerException at the switch. The default branch, which
         * returns null, is reached only by a constant that has no case of its own.
         */
        public static Class<? extends UniversalForm> getClazz(UniversalFormControlType controlType) {
            Class<? extends UniversalForm> clazz;

            switch (controlType) {
                case ADVANCED_CONTROL_CUSTOM_FORM:
                    clazz = AdvancedControlCustomForm.class;
                    break;
                case ADVANCED_CONTROL_DEFAULT_FORM:
                    clazz = AdvancedControlDefaultForm.class;
                    break;
                case ADVANCED_CONTROL_DETAIL_WRAPPER:
                    clazz = AdvancedControlDetailWrapper.class;
                    break;
                case LIST_INPUT_ADD_EDIT_FORM:
                    clazz = ListInputAddEditForm.class;
                    break;
                case LOGIN_CONTROL:
                    clazz = LoginControl.class;
                    break;
                case SIGN_UP_CONTROL:
                    clazz = SignUpControl.class;
                    break;
                case PAYMENT_CONTROL:
                    clazz = PaymentControl.class;
                    break;
                case PDF_FORM_CONTROL:
                    clazz = PdfFormControl.class;
                    break;
                case UNIVERSAL_FORM_CONTROL:
                    clazz = UniversalFormControl.class;
                    break;
                default:
                    clazz = null;
                    break;
            }

            return clazz;
        }

        /**
         * The first matching instanceof wins, so a class must be tested before any listed class it
         * extends. A null form or an unlisted subclass yields null.
         */
        public static UniversalFormControlType getControlType(UniversalForm universalForm) {
            UniversalFormControlType controlType;

            if (universalForm instanceof AdvancedControlCustomForm) {
                controlType = ADVANCED_CONTROL_CUSTOM_FORM;
            } else if (universalForm instanceof AdvancedControlDefaultForm) {
                controlType = ADVANCED_CONTROL_DEFAULT_FORM;
            } else if (universalForm instanceof AdvancedControlDetailWrapper) {
                controlType = ADVANCED_CONTROL_DETAIL_WRAPPER;
            } else if (universalForm instanceof ListInputAddEditForm) {
                controlType = LIST_INPUT_ADD_EDIT_FORM;
            } else if (universalForm instanceof SignUpControl) {
                controlType = SIGN_UP_CONTROL;
            } else if (universalForm instanceof LoginControl) {
                controlType = LOGIN_CONTROL;
            } else if (universalForm instanceof PaymentControl) {
                controlType = PAYMENT_CONTROL;
            } else if (universalForm instanceof PdfFormControl) {
                controlType = PDF_FORM_CONTROL;
            } else if (universalForm instanceof UniversalFormControl) {
                controlType = UNIVERSAL_FORM_CONTROL;
            } else {
                controlType = null;
            }

            return controlType;
        }
    }
}
