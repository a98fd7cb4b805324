/*
 * Performs one pass of a submission on the calling thread: prepare tasks first, then submit tasks,
 * collecting every ActionResult they report. It then marks the SubmitFormData as finished or
 * narrows its actions to those still pending, so a caller can store the data and call submit again
 * later. Results accumulate in this instance across calls and are read through getResults.
 */
package com.solrafen.norranex.submit;

import static com.google.common.collect.Lists.newArrayList;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.tasks.FormSubmitTask;
import com.solrafen.norranex.submit.tasks.PrepareTask;
import com.solrafen.norranex.submit.tasks.SubmitTasksFactory;

import java.util.ArrayList;
import java.util.List;

public class SyncFormSubmit {
  private final List<ActionResult> results;

  public SyncFormSubmit() {
    results = new ArrayList<>();
  }

  public void submit(SubmitFormData submitFormData, boolean isOnline) {
    // Checked against the full action list before the list can be narrowed further down.
    boolean neverTryAgainIfError = neverTryAgainIfError(submitFormData.getActions());
    if (!submitFormData.isSuccessfullyPrepared()) {
      ActionResult prepareFail = executePrepareTasks(submitFormData, isOnline);
      if (prepareFail == null) {
        // Stores isOnline rather than true. An error-free offline prepare therefore still counts
        // as unprepared, and the prepare tasks run again on the next attempt.
        submitFormData.setSuccessfullyPrepared(isOnline);
      } else {
        results.add(prepareFail);
        // A failed prepare ends the submission only when a login, sign-up or payment action is
        // present. Otherwise the submit tasks still run after the failure.
        if (neverTryAgainIfError) {
          submitFormData.setFinished(true);
          return;
        }
      }
    }
    List<FormSubmitTask> unfinishedSubmitTasks = executeSubmitTasks(submitFormData, isOnline);
    // Stops when every task finished or any collected result, including a prepare failure, is not
    // recoverable.
    boolean isWeMayStopSubmit =
            unfinishedSubmitTasks.isEmpty() || hasUnrecoverableError(results);
    if (!isWeMayStopSubmit) {
      // Keeps only the actions of tasks that did not finish, so a retry reruns just those. An
      // empty list also ends the submission.
      submitFormData.setActions(getUnsuccessfulActions(unfinishedSubmitTasks));
      isWeMayStopSubmit = submitFormData.getActions().isEmpty();
    }
    // Uses a non-short-circuit OR, so a login, sign-up or payment submission is always marked
    // finished after a single pass.
    submitFormData.setFinished(isWeMayStopSubmit | neverTryAgainIfError);
  }

  /**
   * True if any action has one of the three listed types.
   */
  private static boolean neverTryAgainIfError(List<FormAction> actions) {
    for (FormAction action : actions) {
      String actionType = action.getActionType();
      if (
          "submitLogin".equals(actionType) ||
              "submitSignUp".equals(actionType) ||
              "submitPayment".equals(actionType)
      ) {
        return true;
      }
    }
    return false;
  }

  private boolean hasUnrecoverableError(List<ActionResult> results) {
    return FluentIterable.from(results).anyMatch(new Predicate<ActionResult>() {
      @Override
      public boolean apply(ActionResult input) {
        // Null entries are ignored, and only a result that cannot recover after an error counts as
        // unrecoverable.
        return input != null && !input.isRecoverableAfterError();
      }
    });
  }

  private List<FormAction> getUnsuccessfulActions(List<FormSubmitTask> unfinishedSubmitTasks) {
    List<FormAction> unsuccessfulActions = new ArrayList<>();
    if (!unfinishedSubmitTasks.isEmpty()) {
      for (FormSubmitTask task : unfinishedSubmitTasks) {
        unsuccessfulActions.add(task.getAction());
      }
    }
    return unsuccessfulActions;
  }

  /**
   * Runs the prepare tasks in order and stops at the first one that reports an error, returning
   * that error. It returns null when all tasks pass or when there are none.
   */
  private ActionResult executePrepareTasks(SubmitFormData submitFormData, boolean isOnline) {
    ActionResult actionResult = null;
    List<PrepareTask> prepareTasks = SubmitTasksFactory
        .createPrepareTasks(
            submitFormData.getFormValue(),
            submitFormData.getActions(),
            submitFormData.getSubmitInfo(),
            isOnline);
    for (PrepareTask prepareTask : prepareTasks) {
      prepareTask.run();
      actionResult = prepareTask.getErrorActionResult();
      if (actionResult != null) {
        break;
      }
    }
    return actionResult;
  }

  private List<FormSubmitTask> executeSubmitTasks(SubmitFormData submitFormData,
                                                  boolean isOnline) {
    List<FormSubmitTask> submitTasks =
        SubmitTasksFactory.createSubmitTasks(submitFormData);
    if (!submitTasks.isEmpty()) {
      List<FormSubmitTask> finishedTasks = newArrayList();
      for (FormSubmitTask actionTask : submitTasks) {
        // In offline mode, the first task that cannot run offline stops the loop. For tasks A, B
        // and C where B needs a connection, A runs, while B and C are never run and stay
        // unfinished.
        if (isOnline || actionTask.canRunOffline()) {
          actionTask.run();
          ActionResult actionResult = actionTask.getResult();
          if (actionResult != null) {
            results.add(actionResult);
          }
          if (actionTask.isSuccessfullyFinished()) {
            finishedTasks.add(actionTask);
          } else if (actionResult != null && actionResult.failNextOnError()) {
            break;
          }
        } else {
          break;
        }
      }
      // Removes finished tasks from the factory's list. What is returned is every task that
      // failed, was skipped or never ran.
      submitTasks.removeAll(finishedTasks);
    }
    return submitTasks;
  }

  public List<ActionResult> getResults() {
    return results;
  }
}
