/*
 * Dialog that posts an answer to one community question through a NewNorranexRequestor. Before OK
 * is tapped, the caller sets the requestor, the target question id and, optionally, a completion
 * callback. Tapping OK freezes the form and checks for non-blank text and a connection, then calls
 * addResponse asynchronously. Success shows a toast, runs the callback and then closes the dialog,
 * while every failure path goes through showErrorAddResponse, which unfreezes the form.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.transferobjects.CommunityResponse;
import com.solrafen.norranex.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AddResponseFragment extends DialogFragment implements View.OnClickListener {

    private NewNorranexRequestor requestor;
    private EditText editText;
    private Button buttonYes;
    private Button buttonNo;
    private Runnable callback;
    /**
     * Stays 0 unless setQuestionId is called, and is sent as-is with the response.
     */
    private int questionId;

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the add_question layout, so the response text goes into the view with id
        // question.
        View view = inflater.inflate(R.layout.add_question, container, false);
        editText = ((EditText) view.findViewById(R.id.question));
        buttonYes = (Button) view.findViewById(R.id.btnYes);
        buttonNo = (Button) view.findViewById(R.id.btnNo);

        getDialog().setTitle(Utils.getLocalString("addResponseTitle", "Response"));
        buttonNo.setText(Utils.getLocalString("cancelButton", "Cancel"));
        buttonYes.setText(Utils.getLocalString("okButton", "OK"));

        // Only OK is handled by onClick, while Cancel dismisses directly.
        buttonYes.setOnClickListener(this);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onClick(final View v) {
        Utils.hideKeyboard(editText.getContext(), editText);
        // The form is frozen first, so each exit below has to unfreeze it, either directly or
        // through showErrorAddResponse.
        setFreeze(true);
        if (StringUtils.isBlank(editText.getText())) {
            showErrorAddResponse();
            return;
        }
        if (!Utils.isConnected()) {
            Toast.makeText(getActivity(),
                    Utils.getLocalString("noInternetConnection", "No Internet connection"),
                    Toast.LENGTH_LONG).show();
            setFreeze(false);
            return;
        }

        try {
            // The request completes later through the handler. By then the fragment may be
            // detached, which is why the handler checks for the activity.
            requestor.addResponse(questionId, editText.getText().toString(),
                    new BaseAsyncHandler<CommunityResponse>() {
                        @Override
                        public void onSuccess(CommunityResponse response) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                Toast.makeText(
                                        activity,
                                        "Response added",
                                        Toast.LENGTH_LONG).show();
                            }
                            // In this dialog the callback runs before dismiss, the reverse of the
                            // order in the question dialog.
                            if (callback != null) {
                                callback.run();
                            }
                            dismiss();
                        }

                        @Override
                        public void onError(Exception e) {
                            // No activity check is needed here, because showErrorAddResponse
                            // checks for itself.
                            showErrorAddResponse();
                        }
                    });
        } catch (Exception e) {
            showErrorAddResponse();
        }
    }

    /**
     * Only the toast needs an activity, so the form is unfrozen even when the fragment has
     * detached.
     */
    private void showErrorAddResponse() {
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity,
                    Utils.getLocalString("searchAddResponseErrorTitle", "Error add response"), Toast.LENGTH_LONG)
                    .show();
        }
        setFreeze(false);
    }

    /**
     * While frozen, the dialog also cannot be cancelled with back or an outside tap.
     */
    private void setFreeze(boolean freeze) {
        setEnabled(!freeze);
        setCancelable(!freeze);
    }

    public void setEnabled(boolean enabled) {
        editText.setEnabled(enabled);
        buttonYes.setEnabled(enabled);
        buttonNo.setEnabled(enabled);
    }
}
