/*
 * Removes the logged-in user's account after a Yes/No confirmation. On Yes it builds a remove
 * command from the user id and the processor URL and runs it through the shared API client. It
 * logs the user out once the server answers with success, and errors are only logged. With no
 * logged-in user nothing is shown.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NorranexApiClient;
import com.solrafen.norranex.network.commands.UserRemoveCommand;
import com.solrafen.norranex.network.responses.UserRemoveResponse;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class RemoveAccountButtonListener implements Executor {
    private Context context;

    public RemoveAccountButtonListener(Context context) {
        this.context = context;
    }

    @Override
    public void execute() {
        final UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        // EMPTY_USER is the marker for no logged-in user and is compared by identity, so a guest
        // gets no dialog.
        if (userInfo == UserLoginInfo.EMPTY_USER) return;
        // The id is captured now, so the command targets the user who was logged in when the
        // dialog opened.
        final int id = userInfo.getID();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Utils.getLocalString("removeAccountConfirmationMessage",
                "Do you really want to remove your account?"))
                .setPositiveButton(Utils.getLocalString("yesButton", "Yes"),
                        (dialog, which) -> {
                            dialog.dismiss(); //Hide dialog
                            String url = NorranexApplication.getInstance().getProcessorUrl();
                            UserRemoveCommand command = new UserRemoveCommand.Builder(url).setUserId(id).build();

                            // The request runs on the IO scheduler and the callbacks are delivered
                            // on the main thread, so logout runs there.
                            NorranexApiClient.getInstance().execute(command)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(new SingleObserver<UserRemoveResponse>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {
                                        }

                                        @Override
                                        public void onSuccess(UserRemoveResponse userRemoveResponse) {
                                            Timber.d("removeUser: " + userRemoveResponse.getData());
                                            // Logout happens only on success; on error the user
                                            // stays logged in and sees no message.
                                            LoginUtils.logout();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            Timber.e(e);
                                        }
                                    });
                        })
                .setNegativeButton(Utils.getLocalString("noButton", "No"),
                        (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }
}
