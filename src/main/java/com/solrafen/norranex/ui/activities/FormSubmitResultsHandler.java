/*
 * Turns the list of results from one form submission into user feedback and listener callbacks.
 * handle() first runs init() to store the first failed result and the last login/signup result in
 * fields, then takes one outcome in a fixed order: an API error that maps to an event bus message,
 * a login/signup result, the first failure, an offline submission, and finally success handling of
 * html, url or message responses. Toasts, the offline prompt and the success dialogs depend on
 * isShowMessages. The optional HandleListener is told the outcome through onError or onHandled.
 */
package com.solrafen.norranex.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.network.exceptions.NorranexApiExceptionHelper;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.actionResult.LoginSignupActionResult;
import com.solrafen.norranex.submit.actionResult.NetworkErrorActionResult;
import com.solrafen.norranex.submit.actionResult.ServerApiErrorActionResult;
import com.solrafen.norranex.ui.BasicLoginResponseHandler;
import com.solrafen.norranex.ui.LoginResponseHandler;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SWebViewValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class FormSubmitResultsHandler {

	private final Context context;
	private final boolean isShowMessages;
	private final String successMessage;
	private final boolean isOnline;

	/**
	 * May stay null; notifyError and notifyHandled check it before calling.
	 */
	private HandleListener handleListener;

	/**
	 * Per-call state: init() resets it at the start of each handle() call, and showErrorDialog
	 * reads errorResult.
	 */
	private ActionResult errorResult = null;
	private LoginSignupActionResult loginSignupActionResult = null;

	public FormSubmitResultsHandler(Context context, boolean isShowMessages, String successMessage, boolean isOnline) {
		this.context = context;
		this.isShowMessages = isShowMessages;
		this.successMessage = successMessage;
		this.isOnline = isOnline;
	}

	public void setHandleListener(HandleListener listener) {
		this.handleListener = listener;
	}

	private void notifyError(Exception exception) {
		if (handleListener != null) {
			handleListener.onError(exception);
		}
	}

	private void notifyHandled() {
		if (handleListener != null) {
			handleListener.onHandled();
		}
	}

	public void handle(List<ActionResult> actionResults) {
		init(actionResults);

		// Exception of the first ServerApiErrorActionResult in the list, or null if there is none.
		NorranexApiException apiException = getException(actionResults);
		// Non-null only for user-disabled (LogoutUser) or app-disabled (ReloadApplication)
		// exceptions, and this branch takes priority over every other result.
		Object eventBusMessage = getMessage(apiException);

		if (eventBusMessage != null) {
			notifyError(apiException);

			// Posted as a sticky event, so a subscriber that registers later still receives it.
			// When messages are shown, posting waits until the user taps OK.
			Runnable postEventBusMessage = () -> EventBus.getDefault().postSticky(eventBusMessage);

			if (isShowMessages) {
				showErrorDialog(postEventBusMessage);
			} else {
				postEventBusMessage.run();
			}
			return;
		}

		if (loginSignupActionResult != null) {
			handleLoginSignUpResult(loginSignupActionResult);
			return;
		}

		if (errorResult != null) {
			// A network error while offline counts as a submission saved for later, so the
			// listener gets onHandled, not onError.
			if (errorResult instanceof NetworkErrorActionResult && ((NetworkErrorActionResult) errorResult).isOffline()) {
				if (isShowMessages) {
					askOfflineMode(this::notifyHandled);
				} else {
					notifyHandled();
				}
			} else {
				Exception exception;
				if (errorResult instanceof ServerApiErrorActionResult) {
					exception = ((ServerApiErrorActionResult) errorResult).getException();
				} else {
					// A failure that is not an API error carries only its result text, so that
					// text is wrapped in a RuntimeException for the listener.
					exception = new RuntimeException(errorResult.getResult());
				}
				notifyError(exception);
				showErrorDialog(null);
			}
			return;
		}

		// With no failures but no connection, the same offline prompt is used as for an offline
		// network error.
		if (!isOnline) {
			if (isShowMessages) {
				askOfflineMode(this::notifyHandled);
			} else {
				notifyHandled();
			}
			return;
		}

		if (isShowMessages) {
			// True when a web form or message dialog was opened; only then is the generic success
			// toast skipped.
			boolean handled = handleOtherResult(actionResults);
			if (!handled) {
				showSuccessfulMessage(Utils.getLocalString(context, "formSubmissionSuccessMessage", R.string.formSubmissionSuccessMessage));
			}
		}

		notifyHandled();
	}

	/**
	 * Delegates to LoginResponseHandler. A success shows the result text as a toast and reports
	 * onHandled; an error reports the result's exception through onError.
	 */
	private void handleLoginSignUpResult(LoginSignupActionResult result) {
		LoginResponseHandler responseHandler = new LoginResponseHandler(context, result.getEmail(), new BasicLoginResponseHandler.LoginResponseListener() {

			@Override
			public void onLogin(UserLoginInfo loginInfo) {
				if (isShowMessages) {
					showSuccessfulMessage(loginSignupActionResult.getResult());
				}
				notifyHandled();
			}

			@Override
			public void onError() {
				notifyError(result.getException());
			}
		});
		if (result.isSuccess()) {
			responseHandler.onSuccessResult(result.getLoginInfo());
		} else {
			responseHandler.onError(result.getException());
		}
	}

	/**
	 * The first result with a non-blank html, url or message payload wins. Status results and
	 * blank payloads are skipped. For example, [status, message "Saved"] opens a dialog reading
	 * "Saved" and returns true.
	 */
	private boolean handleOtherResult(List<ActionResult> actionResults) {
		for (ActionResult actionResult : actionResults) {
			String responseType = actionResult.getResponseType();
			String result = actionResult.getResult();
			if ("html".equals(responseType)) {
				if (StringUtils.isNotBlank(result)) {
					// html and url payloads are both shown by pushing a form with a single web
					// view control.
					SFormValue value = new SFormValue("html-button");
					SWebViewValue webViewValue = new SWebViewValue();
					webViewValue.setControlId("web-item");
					webViewValue.setHtml(result);
					value.addControlValue(webViewValue);
					NorranexApplication.getFormManager().pushForm(value);
					return true;
				}
			} else if ("url".equals(responseType)) {
				if (StringUtils.isNotBlank(result)) {
					SFormValue value = new SFormValue("html-button");
					SWebViewValue webViewValue = new SWebViewValue();
					webViewValue.setControlId("web-item");
					webViewValue.setUrl(result);
					value.addControlValue(webViewValue);
					NorranexApplication.getFormManager().pushForm(value);
					return true;
				}
			} else if ("status".equals(responseType)) {
				// do nothing
			} else if ("message".equals(responseType)) {
				if (StringUtils.isNotBlank(result)) {
					showDialog(getTitle(actionResult.getActionType()), result, null);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Static entry point for callers that need only the bus message, without showing anything.
	 */
	public static Object getEventBusMessage(List<ActionResult> actionResults) {
		return getMessage(getException(actionResults));
	}

	private static NorranexApiException getException(List<ActionResult> actionResults) {
		for (ActionResult actionResult : actionResults) {
			if (actionResult instanceof ServerApiErrorActionResult) {
				return ((ServerApiErrorActionResult) actionResult).getException();
			}
		}
		return null;
	}

	private static Object getMessage(NorranexApiException exception) {
		if (exception == null) {
			return null;
		}
		if (NorranexApiExceptionHelper.isUserDisabledException(exception)) {
			return new BusMessages.LogoutUser();
		} else if (NorranexApiExceptionHelper.isAppDisabledException(exception)) {
			return new BusMessages.ReloadApplication();
		}
		return null;
	}


	/**
	 * A null action type falls back to the datasource title. Only "serverRequest" gets the
	 * Web_post title.
	 */
	private String getTitle(String actionType) {
		if (null == actionType) {
			actionType = "submitByDatasource";
		}
		switch (actionType) {
			case "serverRequest":
				return Utils.getLocalString("Web_post");
			case "submitByDatasource":
			default:
				return Utils.getLocalString("formSubmissionTitle");
		}
	}

	private void showSuccessfulMessage(String defaultMessage) {
		// A non-blank successMessage from the constructor overrides the message passed in.
		String message = !StringUtils.isBlank(successMessage) ? successMessage : defaultMessage;
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	private void init(List<ActionResult> actionResults) {
		errorResult = null;
		loginSignupActionResult = null;

		// The errorResult null check keeps the first failure, while a later login/signup result
		// replaces an earlier one. For example, [failed A, failed B] stores A.
		for (ActionResult actionResult : actionResults) {
			if (!actionResult.isSuccess() && errorResult == null) {
				errorResult = actionResult;
			}
			if (actionResult instanceof LoginSignupActionResult) {
				loginSignupActionResult = (LoginSignupActionResult) actionResult;
			}
		}
	}

	private void showErrorDialog(Runnable callback) {
		showDialog(Utils.getLocalString("formSubmissionErrorTitle"), errorResult.getResult(), callback);
	}

	private void showDialog(String title, String message, Runnable callback) {
		new AlertDialog.Builder(context)
				.setCancelable(false)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(Utils.getLocalString("okButton"), (dialog, which) -> {
					// The callback runs before the dialog is dismissed.
					if (callback != null) {
						callback.run();
					}
					dialog.dismiss();
				})
				.create()
				.show();
	}

	private void askOfflineMode(final OfflineMessageCallback callback) {
		String message = Utils.getLocalString("submitFormInOfflineMode", "The internet connection is off. Your form was saved locally and will be submitted when you are online and if you have a subscription.");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The dialog cannot be cancelled, so the callback runs only after OK is tapped.
		builder.setMessage(message).setCancelable(false).setPositiveButton(Utils.getLocalString("OkButton", "Ok"), (dialog, id) -> {
			callback.onOfflineMessageAccepted();
			dialog.cancel();
		});
		builder.show();
	}

	private interface OfflineMessageCallback {
		void onOfflineMessageAccepted();
	}


	public interface HandleListener {
		void onError(Exception exception);

		void onHandled();
	}

}
