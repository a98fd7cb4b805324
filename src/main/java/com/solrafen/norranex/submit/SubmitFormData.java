/*
 * Mutable state for one submission, passed through SyncFormSubmit and saved to the outgoing
 * database when unfinished. It carries the form, the actions still to run, the value, the submit
 * info, the report type, the request id and two progress flags. SyncFormSubmit reads and updates
 * the flags and narrows the actions to those not yet completed, so the same object can be
 * submitted again later.
 */
package com.solrafen.norranex.submit;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.database.orm.SubmitInfoRecord;
import com.solrafen.norranex.values.SFormValue;

import java.util.List;

public class SubmitFormData {
  private final UniversalForm universalForm;
  /**
   * After a partial run, this is replaced by only the actions whose tasks did not finish.
   */
  private List<FormAction> actions;
  private SFormValue formValue;
  private SubmitInfoRecord submitInfo;
  private FormSubmitTaskRecord.UserChosenReportType reportType;
  /**
   * Set true once nothing is left to retry, when an error is unrecoverable, or when retrying is
   * forbidden. False means the data still has to be kept and sent again.
   */
  private boolean isFinished;
  /**
   * When true, SyncFormSubmit skips the prepare tasks. It becomes true only after an error-free
   * prepare run in online mode.
   */
  private boolean isSuccessfullyPrepared;
  private String formRequestId;

  public SubmitFormData(UniversalForm universalForm) {
    this.universalForm = universalForm;
    this.isFinished = false;
  }

  public UniversalForm getUniversalForm() {
    return universalForm;
  }

  public List<FormAction> getActions() {
    return actions;
  }

  public void setActions(List<FormAction> actions) {
    this.actions = actions;
  }

  public SFormValue getFormValue() {
    return formValue;
  }

  public void setFormValue(SFormValue formValue) {
    this.formValue = formValue;
  }

  public SubmitInfoRecord getSubmitInfo() {
    return submitInfo;
  }

  public void setSubmitInfo(SubmitInfoRecord submitInfo) {
    this.submitInfo = submitInfo;
  }

  public FormSubmitTaskRecord.UserChosenReportType getReportType() {
    return reportType;
  }

  public void setReportType(FormSubmitTaskRecord.UserChosenReportType reportType) {
    this.reportType = reportType;
  }

  public void setFinished(boolean finished) {
    isFinished = finished;
  }

  public boolean isSuccessfullyPrepared() {
    return isSuccessfullyPrepared;
  }

  public void setSuccessfullyPrepared(boolean isSucceed) {
    this.isSuccessfullyPrepared = isSucceed;
  }

  public boolean isFinished() {
    return isFinished;
  }

  public String getFormRequestId() {
    return formRequestId;
  }

  public void setFormRequestId(String formRequestId) {
    this.formRequestId = formRequestId;
  }
}
