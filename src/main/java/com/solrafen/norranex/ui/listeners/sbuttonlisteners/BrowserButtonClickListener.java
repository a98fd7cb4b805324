/*
 * Opens the form identified by controlId when a browser button is pressed. It first asks for
 * cookie consent if the button requires it and the app preferences show that cookies have not been
 * accepted. Accepting stores the choice and opens the form; cancelling stores the refusal and
 * opens nothing. When the button is wrapped and the parent form has a datasource item, that item
 * is copied onto the new form value so the form opens on the same record.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.utils.CookieConfirmationDialog;
import com.solrafen.norranex.values.SFormValue;

public class BrowserButtonClickListener implements Executor {

    private final String controlId;
    private final BrowserButton browserButton;
    private final Context context;
    private SFormValue parentFormValue;
    private boolean isWrapped;

    public BrowserButtonClickListener(String controlId, BrowserButton browserButton, Context context, SFormValue formValue, boolean isWrapped) {
        this.controlId = controlId;
        this.browserButton = browserButton;
        this.context = context;
        this.parentFormValue = formValue;
        this.isWrapped = isWrapped;
    }

    @Override
    public void execute() {
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        // Without an app module there are no preferences to check, so the tap is ignored.
        if (appModule == null) {
            return;
        }

        // Consent is asked only when the button requires it and cookies are not yet accepted. A
        // stored refusal leaves the flag false, so the dialog appears again on the next press.
        boolean needCustomConfirmation = browserButton.isNeedCookieConfirmation() && !appModule.getAppPrefsProvider()
                .getAppPrefs()
                .isAcceptedCookies();
        if (needCustomConfirmation) {
            showCookieConsentDialog();
        } else {
            openForm();
        }
    }

    private void showCookieConsentDialog() {
        CookieConfirmationDialog.show(context, new CookieConfirmationDialog.Listener() {
            @Override
            public void onCancel() {
                setAcceptedCookies(false);
            }

            @Override
            public void onAccept() {
                setAcceptedCookies(true);
                openForm();
            }
        });
    }

    private void setAcceptedCookies(boolean accepted) {
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        if (appModule == null) {
            return;
        }

        appModule.getAppPrefsProvider().getAppPrefs().setAcceptedCookies(accepted);
    }

    private void openForm() {
        SFormValue formValue = new SFormValue(controlId);
        // The datasource item is carried over only for wrapped buttons. A null parent form or a
        // null item leaves the new form value without one.
        if (isWrapped && parentFormValue != null && parentFormValue.getDatasourceItem() != null) {
            formValue.setDatasourceItem(parentFormValue.getDatasourceItem());
        }

        NorranexApplication.getFormManager().pushForm(formValue, NavigationAction.DEFAULT);
    }
}
