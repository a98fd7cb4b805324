/*
 * Shows a dialog with the logged-in user's name, phone and company prefilled in three inputs. Save
 * sends them, with the user, app and device ids, to the server as an UpdateUserCommand. The
 * request runs on an io thread and its reply is handled on the main thread. A reply with data
 * becomes a UserLoginInfo that is logged in through LoginUtils, followed by a confirming toast; an
 * error is logged and its message shown. A reply without data changes nothing and shows nothing.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NorranexApiClient;
import com.solrafen.norranex.network.commands.UpdateUserCommand;
import com.solrafen.norranex.network.responses.UserLoginResponse;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Profile dialog of the settings: the logged-in user edits name, phone and company and the server
 * stores them; the updated user then replaces the stored one.
 */
public class UpdateUserFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        // Read once when the dialog is built, and its getters are called right away, so a user
        // must be logged in.
        final UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Each input is appended to the layout in call order, so the dialog shows name, phone,
        // company from top to bottom.
        final EditText txtName = addField(layout, Utils.getLocalString("userNamePlaceholder", "Name"), userInfo.getName(), InputType.TYPE_CLASS_TEXT);
        final EditText txtPhone = addField(layout, Utils.getLocalString("phoneNumberPlaceholder", "Phone"), userInfo.getPhone(), InputType.TYPE_CLASS_PHONE);
        final EditText txtCompany = addField(layout, Utils.getLocalString("companyPlaceholder", "Company"), userInfo.getCompany(), InputType.TYPE_CLASS_TEXT);

        // The input texts are read when Save is tapped, not when the dialog is built, so they hold
        // whatever the user typed.
        return new AlertDialog.Builder(context)
                .setTitle(Utils.getLocalString("settingsUpdateProfileButton", "Update profile"))
                .setView(layout)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(Utils.getLocalString("saveButton", "Save"), (dialog, which) -> updateUser(context, userInfo,
                        txtName.getText().toString(), txtPhone.getText().toString(), txtCompany.getText().toString()))
                .create();
    }

    /**
     * Creates an input with the hint and input type, prefills it with the current value, appends
     * it to the layout and returns it so the caller can read its text later.
     */
    private static EditText addField(LinearLayout layout, String hint, String value, int inputType) {
        EditText editText = new EditText(layout.getContext());
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setText(value);
        layout.addView(editText);
        return editText;
    }

    /**
     * Name, phone and company are sent exactly as typed, even when blank.
     */
    private void updateUser(final Context context, UserLoginInfo userInfo, String name, String phone, String company) {
        UpdateUserCommand command = new UpdateUserCommand.Builder(NorranexApplication.getInstance().getProcessorUrl())
                .setUserId(userInfo.getID())
                .setAppId(NorranexApplication.getConfig().getAppId())
                .setDeviceId(Utils.getDeviceId())
                .setUserName(name)
                .setPhoneNumber(phone)
                .setCompany(company)
                .build();
        // The dialog is gone by the time the reply comes, so only the context is used then.
        NorranexApiClient.getInstance().execute(command)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<UserLoginResponse>() {
                    // The Disposable is not kept, so nothing here cancels the request once it
                    // starts.
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(UserLoginResponse response) {
                        // Without data the stored user stays as it was.
                        if (response.getData() != null) {
                            // Replaces the stored user with the one the server returned.
                            LoginUtils.loginUser(UserLoginInfo.from(response.getData()));
                            Toast.makeText(context, Utils.getLocalString("profileUpdatedMessage", "Your profile has been updated."), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Logs the error with its stack trace, then shows the exception's own
                        // message to the user.
                        Timber.e(e, "on update user");
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }
}
