/*
 * Shows a login dialog that checks the entered email and password and sends a login request off
 * the main thread. On success it closes itself and notifies an optional LoginListener. Arguments
 * set through newInstance choose the request: with an operation name and a consumer id it sends
 * CustomUserLoginCommand, otherwise UserLoginCommand. The result goes through a
 * LoginResponseHandler, whose listener either finishes the login or re-enables the login button.
 * The Rx subscription is kept in loginDisposable and disposed in onDestroy, and the sign-up button
 * leads to SignupFragment or to a custom form fragment depending on the app config.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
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
import com.solrafen.norranex.network.commands.BaseApiRequest;
import com.solrafen.norranex.network.commands.CustomUserLoginCommand;
import com.solrafen.norranex.network.commands.UserLoginCommand;
import com.solrafen.norranex.network.responses.UserLoginResponse;
import com.solrafen.norranex.ui.BasicLoginResponseHandler;
import com.solrafen.norranex.ui.LoginResponseHandler;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.ForgotPasswordListener;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class LoginFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Created in onCreate, shared with the forgot-password listener, and destroyed in onDestroy.
	 */
	private NewNorranexRequestor requestor;
    private Config config;

    private EditText txtLogin;
    private EditText txtPassword;
    private LoginListener loginListener;
    /**
     * Both stay null unless newInstance got two non-null values; onLogin uses the custom command
     * only when both are set.
     */
    private String operationName = null;
    private String consumerId = null;
    /**
     * Handle to the pending login request, set in onSubscribe; disposing it in onDestroy stops
     * callbacks from reaching a destroyed fragment.
     */
    private Disposable loginDisposable;

    public static LoginFragment newInstance(String operationName, String consumerId){
        LoginFragment fragment = new LoginFragment();
        // If either value is null, no arguments are set at all, so a half-given pair never reaches
        // onCreateView and the plain login path is used.
        if(operationName != null && consumerId != null) {
            Bundle arguments = new Bundle();
            arguments.putString("operationName", operationName);
            arguments.putString("consumerId", consumerId);
            fragment.setArguments(arguments);
        }
        return fragment;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestor = new NewNorranexRequestor();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null) {
            operationName = arguments.getString("operationName");
            consumerId = arguments.getString("consumerId");
        }

	    View view = inflater.inflate(R.layout.login_layout, container, true);

        // Removes the dialog's title bar; a window feature has to be requested before the dialog's
        // content is set, which is why this happens while the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		config = NorranexApplication.getConfig();

		// Without a config none of the inputs or buttons are wired, so the dialog shows but a
		// login cannot be started.
		if (config != null) {
            // The member id label and field are only shown for the ownerAssigned member type.
            if (config.getMemberType() != null && config.getMemberType().equals("ownerAssigned")) {
                ((TextView) view.findViewById(R.id.label_member_id)).setVisibility(View.VISIBLE);
                ((EditText) view.findViewById(R.id.txt_member_id)).setVisibility(View.VISIBLE);
            }

            txtLogin = (EditText) view.findViewById(R.id.txt_login_email);
            txtPassword = (EditText) view.findViewById(R.id.txt_login_password);

            Button loginButton = (Button) view.findViewById(R.id.btn_login);
            loginButton.setOnClickListener(this);

            TextView forgotPassword = (TextView)view.findViewById(R.id.btn_forgot_password);
            // The forgot-password action reads the email from the same login field and sends its
            // request through this fragment's requestor.
            forgotPassword.setOnClickListener(new ForgotPasswordListener(txtLogin, requestor));

            // The sign-up label and button are made visible and clickable only when LoginUtils
            // allows sign-up.
            if (LoginUtils.isSignUpEnabled()) {
                view.findViewById(R.id.label_signup).setVisibility(View.VISIBLE);
                Button signup = (Button) view.findViewById(R.id.btn_signup);
                signup.setVisibility(View.VISIBLE);
                signup.setOnClickListener(this);
            }
        }

        // Runs even without a config, so the labels are translated in every case.
        localize(view);

        return view;
	}

    private void localize(View view) {
        // Each call puts the localised string for the given key into the view with that id.
        ViewUtils.localizeView(view, R.id.label_login_email, "sortEmailAddressHeader");
        ViewUtils.localizeView(view, R.id.label_login_password, "passwordPlaceholder");
        ViewUtils.localizeView(view, R.id.label_signup, "loginNotRegisteredText");
        ViewUtils.localizeView(view, R.id.label_member_id, "memberIdPlaceholder");
        ViewUtils.localizeView(view, R.id.btn_login, "loginButton");
        ViewUtils.localizeView(view, R.id.btn_forgot_password, "loginForgotPasswordText");
        ViewUtils.localizeView(view, R.id.btn_signup, "signUpNowButton");
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        requestor.destroy();
        if (loginDisposable != null) {
            loginDisposable.dispose();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
        	// Stretches the dialog to the full screen width while its height follows the content.
        	dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    
    public void setLoginListener(LoginListener listener) {
        this.loginListener = listener;
    }

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                onLogin(v);
                break;
            case R.id.btn_signup:
                onSignup(v);
                break;
            default:
                break;
        }
	}

    private void onLogin(final View v) {
        // The button stays disabled while a request is in flight, which blocks a second
        // submission. It is re-enabled when a validation message is shown or through the handler's
        // onError.
        v.setEnabled(false);
        Utils.hideKeyboard(v.getContext(), v);
        try {

            String login = txtLogin.getText().toString();
            String password = txtPassword.getText().toString();
            // An empty message means the credentials passed validation; any other text is shown to
            // the user as it is.
            String validationMessage = LoginUtils.validateUserCredentials(login, password);
            if (!validationMessage.isEmpty()) {
                Toast.makeText(getActivity(), validationMessage, Toast.LENGTH_LONG).show();
                v.setEnabled(true);
            } else {

                LoginResponseHandler loginResponseHandler = new LoginResponseHandler(getActivity(), login, new BasicLoginResponseHandler.LoginResponseListener() {
                    @Override
                    public void onLogin(UserLoginInfo user) {
                        // On success the dialog closes before the toast is shown and the
                        // LoginListener receives the logged-in user.
                        dismiss();
                        Toast.makeText(getActivity(), Utils.getLocalString("loginSuccessMessage", "Your login is successful."), Toast.LENGTH_LONG).show();
                        if (loginListener != null) {
                            loginListener.onLogin(user);
                        }
                    }

                    @Override
                    public void onError() {
                        v.setEnabled(true);
                    }
                });

                SingleObserver<UserLoginResponse> observer = new SingleObserver<UserLoginResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Saved so onDestroy can cancel the request.
                        loginDisposable = d;
                    }

                    @Override
                    public void onSuccess(UserLoginResponse response) {
                        // The handler parses the response data and then calls onLogin or onError
                        // on the listener above.
                        loginResponseHandler.parseResponse(response.getData());
                    }

                    @Override
                    public void onError(Throwable e) {
                        loginResponseHandler.onError(e);
                    }
                };

                final String deviceId = Utils.getDeviceId();
                String processorUrl = NorranexApplication.getInstance().getProcessorUrl();
                String deviceState = config.getAppState();

                BaseApiRequest command;

                // Example: newInstance("share", "c42") sets both fields, so the custom command is
                // built with the app's database id, the consumer id and the operation.
                // newInstance(null, "c42") leaves both fields null, and the plain email login is
                // sent.
                if(operationName != null && consumerId != null){

                    Integer dbAppId = NorranexApplication.getConfig().getAppDbId();

                    command = new CustomUserLoginCommand.Builder(processorUrl)
                            .setLogin(login)
                            .setPassword(password)
                            .setAppState(deviceState)
                            .setAppDbId(dbAppId.toString())
                            .setConsumerId(consumerId)
                            .setOperation(operationName)
                            .setDeviceId(deviceId)
                            .build();

                }else {
                    String appId = config.getAppId();

                    command = new UserLoginCommand.Builder(processorUrl)
                            .setAppId(appId)
                            .setAppState(deviceState)
                            .setDeviceId(deviceId)
                            .setEmail(login)
                            .setPassword(password)
                            .build();
                }

                // The network call runs on the io scheduler and the observer callbacks run on the
                // main thread, so the handler can touch views.
                NorranexApiClient.getInstance().execute(command)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(observer);

            }
        } catch (Exception e) {
            // Any exception while building or sending the request is only logged.
            Timber.e(e, "On login button click");
        }
    }

    private void onSignup(View v) {
        Utils.hideKeyboard(v.getContext(), v);
        // The login dialog is closed before the next screen is shown.
        dismiss();
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // With no default sign-up form id, the built-in SignupFragment dialog is shown and
        // inherits this fragment's LoginListener. Otherwise the custom form fragment replaces the
        // activity content and goes on the back stack, so Back returns to the previous screen.
        if (StringUtils.isBlank(config.getDefaultSignUpFormId())) {
            SignupFragment signupDialogFragment = new SignupFragment();
            signupDialogFragment.setListener(loginListener);
            signupDialogFragment.show(ft, "dialog");
        } else {
            Fragment fragment = CustomLoginSignupFormFragment.create(config.getDefaultSignUpFormId());
            ft.replace(android.R.id.content, fragment)
                    .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
