/*
 * Shows a sign-up dialog that validates the username, email and password and sends a
 * UserAddCommand off the main thread. When the server answer parses as a login, it closes itself
 * and passes the new user to an optional LoginListener. The form view is kept in a field so the
 * sign-up button's click handler can read the inputs at click time. A LoginResponseHandler turns
 * the response into either the success path or a re-enabled button. The Rx subscription is held in
 * signupDisposable until onDestroy disposes it.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.interfaces.LoginListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.NorranexApiClient;
import com.solrafen.norranex.network.commands.UserAddCommand;
import com.solrafen.norranex.network.responses.UserLoginResponse;
import com.solrafen.norranex.ui.BasicLoginResponseHandler;
import com.solrafen.norranex.ui.LoginResponseHandler;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SignupFragment extends DialogFragment {
	
	private NewNorranexRequestor requestor;
    /**
     * The inflated layout, kept so the click listener can look up the inputs.
     */
    private View view;
    Config config;

    /**
     * Set by the caller, for example LoginFragment passes on its own listener; it may be null.
     */
    private LoginListener listener;
    private Disposable signupDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestor = new NewNorranexRequestor();
    }
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.signup_layout, container, false);
        // Removes the dialog title; a window feature must be requested before the dialog's content
        // is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Everything after inflation sits in one try, so a failure is logged and the view is
        // returned with whatever was wired up to that point.
        try {
            config = NorranexApplication.getConfig();

            final Button button = (Button) view.findViewById(R.id.btn_signup);
            final CheckedTextView checkBoxEmails = view.findViewById(R.id.checkBox_receive_emails);
            final CheckedTextView checkBoxLocation = view.findViewById(R.id.checkBox_use_location);

            // CheckedTextView does not toggle itself when tapped, so this shared listener flips
            // the checked state of whichever view was clicked.
            View.OnClickListener checkedClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView checkedTextView = (CheckedTextView) v;
                    checkedTextView.setChecked(!checkedTextView.isChecked());
                }
            };

            checkBoxEmails.setOnClickListener(checkedClickListener);
            checkBoxLocation.setOnClickListener(checkedClickListener);

            config = NorranexApplication.getConfig();
            // The member id label and field appear only for the ownerAssigned member type, while
            // the field's text is read at submit time in every case.
            if (config.getMemberType() != null && config.getMemberType().equals("ownerAssigned")) {
                ((TextView)view.findViewById(R.id.textView5)).setVisibility(View.VISIBLE);
                ((EditText)view.findViewById(R.id.txt_member_id)).setVisibility(View.VISIBLE);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Utils.hideKeyboard(v.getContext(), v);
                    // The button is disabled to block a double submission; it is re-enabled when a
                    // validation message is shown or through the handler's onError.
                    v.setEnabled(false);

                    try {

                        EditText signupEmailTxt = (EditText) view.findViewById(R.id.txt_signup_email);
                        EditText signupPasswordTxt = (EditText) view.findViewById(R.id.txt_signup_password);
                        EditText signupUsernameTxt = (EditText) view.findViewById(R.id.txt_signup_username);
                        EditText memberIdTxt = (EditText) view.findViewById(R.id.txt_member_id);


                        String password = signupPasswordTxt.getText().toString();
                        String userName = signupUsernameTxt.getText().toString();
                        String email = signupEmailTxt.getText().toString();

                        // An empty message means all three values passed validation; any other
                        // text is shown as a toast.
                        String validationMessage = LoginUtils.validateUserCredentials(email, userName, password);
                        if (!validationMessage.isEmpty()) {
                            Toast.makeText(getActivity(), validationMessage, Toast.LENGTH_LONG).show();
                            v.setEnabled(true);
                        } else {
                            // This handler is given the username, whereas LoginFragment passes the
                            // login email.
                            LoginResponseHandler userLoginHandler = new LoginResponseHandler(getActivity(), userName, new BasicLoginResponseHandler.LoginResponseListener() {
                                @Override
                                public void onLogin(UserLoginInfo user) {
                                    dismiss();

                                    // The activity can already be gone after dismiss, so the toast
                                    // is skipped in that case, while the listener is still called.
                                    if(getActivity() != null) {
                                        Toast.makeText(getActivity(), Utils.getLocalString("signupSuccessMessage", "You have successfully registered"), Toast.LENGTH_LONG).show();
                                    }

                                    if (listener != null) {
                                        listener.onLogin(user);
                                    }
                                }

                                @Override
                                public void onError() {
                                    v.setEnabled(true);
                                }
                            });

                            Config appConfig = NorranexApplication.getConfig();


                            String appId = appConfig.getAppId();
                            // An empty member id field becomes null rather than an empty string,
                            // so a blank field passes null to setMemberId.
                            String memberId = StringUtils.isEmpty(memberIdTxt.getText()) ? null : memberIdTxt.getText().toString();
                            String processorUrl = NorranexApplication.getInstance().getProcessorUrl();

                            // The application's current location is sent along with the form
                            // values; the request runs on the io scheduler and its callbacks run
                            // on the main thread.
                            NorranexApiClient.getInstance().execute(new UserAddCommand.Builder(processorUrl)
                                    .setAppId(appId)
                                    .setDeviceId(Utils.getDeviceId())
                                    .setAppState(appConfig.getAppState())
                                    .setEmail(email)
                                    .setPassword(password)
                                    .setUserName(userName)
                                    .setMemberId(memberId)
                                    .setLocation(NorranexApplication.getInstance().getLocation())
                                    .build())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(new SingleObserver<UserLoginResponse>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {
                                            // Kept so onDestroy can cancel a request that is still
                                            // in flight.
                                            signupDisposable = d;
                                        }

                                        @Override
                                        public void onSuccess(UserLoginResponse response) {
                                            // Parsing the response data decides between the
                                            // listener's onLogin and onError.
                                            userLoginHandler.parseResponse(response.getData());
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            userLoginHandler.onError(e);
                                        }
                                    });


                        }
                    } catch (Exception e) {
                        // Exceptions while reading the form or sending the request are only
                        // logged.
                        Timber.e(e, "On signup");
                    }
                }
            });

            // Applies localised strings to the field labels and the sign-up button.
            localize(view);
        } catch (Exception ex) {
            Timber.e(ex, "Signup activity");
		}

		return view;
	}

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    private void localize(View view) {
        ViewUtils.localizeView(view, R.id.textView1, "userNamePlaceholder");
        ViewUtils.localizeView(view, R.id.textView2, "sortEmailAddressHeader");
        ViewUtils.localizeView(view, R.id.textView3, "passwordPlaceholder");
        ViewUtils.localizeView(view, R.id.btn_signup, "signupButton");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the requestor created in onCreate and cancels any pending sign-up call, so its
        // callbacks cannot reach a destroyed fragment.
        requestor.destroy();
        if (signupDisposable != null) {
            signupDisposable.dispose();
        }
    }
}
