/*
 * Opens a payment form when a user is logged in, and otherwise asks the user to log in. With a
 * user, it builds the form value through the base class, increments the ad counter and pushes the
 * form for a result instead of doing a plain push. Without one, a dialog that cannot be dismissed
 * offers two choices. Login opens either the configured default login form or a LoginFragment, and
 * Cancel does nothing.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.ui.fragments.LoginFragment;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class SPaymentFormButtonClick extends SFormButtonClickBase {
    /**
     * Must be an Activity for the login form path, because showLoginForm casts it.
     */
    private Context context;

    public SPaymentFormButtonClick(Context context, Control control, SFormValue parentFormValue, String key) {
        super(control, parentFormValue, key);
        this.context = context;
    }

    @Override
    public void execute() {
        if (!userIsAuthorized()) {
            showNeedToLoginDialog();
        } else {
            pushForm();
        }
    }

    private void pushForm() {
        final SFormValue value = createFormValue();
        updateBoundsCount();

        NorranexApplication.getFormManager().pushFormForResult(value, NavigationAction.DEFAULT );
    }

    private boolean userIsAuthorized() {
        // A user counts as logged in whenever getUserInfo returns anything other than the
        // EMPTY_USER instance; the check compares references.
        return NorranexApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER;
    }

    private void showNeedToLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Utils.getLocalString("warning", "Warning"));
        builder.setMessage(Utils.getLocalString("loginAlertText", "Log in to your account to complete this action"));
        builder.setPositiveButton(Utils.getLocalString("loginButton", "Login"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showLoginForm();
            }
        })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showLoginForm() {
        // The transaction is begun in both branches but used only when no default login form id is
        // set. A blank id counts as unset.
        FragmentTransaction transaction = ((Activity) context).getFragmentManager()
                .beginTransaction();
        Config config = NorranexApplication.getConfig();
        if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
            SFormValue value = new SFormValue(config.getDefaultLoginFormId());
            NorranexApplication.getFormManager().pushForm(value);
        } else {
            new LoginFragment().show(transaction, "user_info_fragment");
        }
    }
}
