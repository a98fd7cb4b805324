/*
 * Dialog that takes a community question's text and submits it through a NewNorranexRequestor. The
 * caller must supply the requestor with setRequestor before OK is tapped, and may supply a
 * callback to run after a successful post. Tapping OK freezes the form, checks that the text is
 * not blank and that there is a connection, then submits asynchronously. Success closes the dialog
 * and runs the callback, and any failure shows a toast and unfreezes the form.
 */
package com.solrafen.norranex.ui.fragments;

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
import com.solrafen.norranex.network.transferobjects.CommunityQuestion;
import com.solrafen.norranex.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AddQuestionFragment extends DialogFragment implements View.OnClickListener {

    private NewNorranexRequestor requestor;
    private EditText editText;
    private Button buttonYes;
    private Button buttonNo;
    /**
     * Optional; when null, a successful post just closes the dialog.
     */
    private Runnable callback;

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment places the returned view in its dialog
        // itself.
        View view = inflater.inflate(R.layout.add_question, container, false);
        editText = ((EditText) view.findViewById(R.id.question));
        buttonYes = (Button) view.findViewById(R.id.btnYes);
        buttonNo = (Button) view.findViewById(R.id.btnNo);

        getDialog().setTitle(Utils.getLocalString("addQuestionTitle", "Question"));
        buttonNo.setText(Utils.getLocalString("cancelButton", "Cancel"));
        buttonYes.setText(Utils.getLocalString("okButton", "OK"));

        // Only OK goes through onClick below, and Cancel just dismisses.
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
        // The form is frozen before validation, so every early return has to unfreeze it. The
        // blank path does so through showErrorAddQuestion and the offline path does so directly.
        setFreeze(true);
        if (StringUtils.isBlank(editText.getText())) {
            showErrorAddQuestion();
            return;
        }
        if (!Utils.isConnected()) {
            Toast.makeText(getActivity(), Utils.getLocalString("noInternetConnection", "No Internet connection"),
                    Toast.LENGTH_LONG).show();
            setFreeze(false);
            return;
        }

        try {
            requestor.addQuestion(editText.getText().toString(), new BaseAsyncHandler<CommunityQuestion>() {
                @Override
                public void onSuccess(CommunityQuestion response) {
                    // The handler can fire after the fragment has detached, and then getActivity
                    // is null and no toast can be shown.
                    if (getActivity() != null) {
                        Toast.makeText(
                                getActivity(),
                                Utils.getLocalString("searchQuestionAddedTitle"),
                                Toast.LENGTH_LONG).show();
                    }

                    // The dialog is closed before the callback runs.
                    dismiss();
                    if (callback != null) {
                        callback.run();
                    }
                }

                @Override
                public void onError(Exception e) {
                    // With no activity the error path is skipped entirely, so the form stays
                    // frozen.
                    if (getActivity() != null) {
                        showErrorAddQuestion();
                    }
                }
            });
        } catch (Exception e) {
            showErrorAddQuestion();
        }
    }

    private void showErrorAddQuestion() {
        Toast.makeText(getActivity(),
                Utils.getLocalString("searchAddResponseErrorTitle", "Error add response"), Toast.LENGTH_LONG)
                .show();
        setFreeze(false);
    }

    /**
     * Freezing also makes the dialog non-cancelable, so back or an outside tap cannot close it
     * while a request is pending.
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
