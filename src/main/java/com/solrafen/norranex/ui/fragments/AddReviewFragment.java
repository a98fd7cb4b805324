/*
 * Dialog that collects a star rating and review text for one business and submits them as a
 * review. Before the button is tapped, the caller must set the requestor, the business and the
 * callback. On tap the form freezes and is checked for non-blank text and a connection. The
 * request then runs on a worker thread and its outcome is posted back to the main thread. Success
 * runs the callback and closes the dialog, while failure shows a toast and unfreezes the form.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Address;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.database.JsonResponseParser;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AddReviewFragment extends DialogFragment implements View.OnClickListener {
    private Business business;
    private NewNorranexRequestor requestor;
    private RatingBar ratingBar;
    private EditText reviewText;
    private Button addReviewButton;
    private Runnable callback;

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_review_layout, container, false);
        ratingBar = (RatingBar) view.findViewById(R.id.review_rating);
        reviewText = (EditText) view.findViewById(R.id.review_text);
        addReviewButton = (Button) view.findViewById(R.id.review_add_button);
        TextView writeReviewText = (TextView) view.findViewById(R.id.review_write_review_label);
        TextView rateText = (TextView) view.findViewById(R.id.review_rate_label);

        getDialog().setTitle(Utils.getLocalString("addReviewTitle", "Add a Review"));
        rateText.setText(Utils.getLocalString("addRateHeader", "Rate"));
        writeReviewText.setText(Utils.getLocalString("writeReviewHeader", "Write a review"));
        addReviewButton.setText(Utils.getLocalString("addReviewButton", "Add Review"));

        addReviewButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        Utils.hideKeyboard(reviewText.getContext(), reviewText);
        setFreeze(true);
        // A blank review is rejected with a short toast, and the form is unfrozen so the user can
        // try again.
        if (StringUtils.isBlank(reviewText.getText())) {
            Toast.makeText(getActivity(),
                    Utils.getLocalString("saveReviewErrorTitle", "Save Review Error"), Toast.LENGTH_SHORT).show();
            setFreeze(false);
            return;
        }
        if (!Utils.isConnected()) {
            Toast.makeText(getActivity(),
                    Utils.getLocalString("noInternetConnection", "No Internet connection"),
                    Toast.LENGTH_LONG).show();
            setFreeze(false);
            return;
        }

        // addReview returns the response directly, so the request runs on a background thread and
        // its result is handled on the main thread.
        final UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        // The rating and text are read here on the main thread, because the worker thread must not
        // touch the views.
        final float rating = ratingBar.getRating();
        final String text = reviewText.getText().toString();
        new Thread(() -> {
            boolean success;
            try {
                // Only the first address supplies the coordinates. An empty address list throws
                // here, which the catch below turns into a failed submission.
                Address address = business.getAddresses().get(0);
                String response = requestor.addReview(userInfo.getId(), rating, text,
                        business.getName(), address.getLatitude(), address.getLongitude());
                // Any exception, from the request or the parsing, counts as failure rather than
                // escaping the thread.
                success = JsonResponseParser.isAddReviewSuccess(response);
            } catch (Exception e) {
                success = false;
            }
            // This copy is effectively final, so the lambda posted to the main thread can capture
            // it.
            final boolean added = success;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The result may arrive after the fragment has been removed. Returning early
                // avoids showing toasts or changing views for a fragment that is no longer
                // attached.
                if (!isAdded()) {
                    return;
                }
                if (!added) {
                    Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"),
                            Toast.LENGTH_LONG).show();
                    setFreeze(false);
                    return;
                }
                // setCallback must have been called, because the callback is run here without a
                // null check.
                callback.run();
                dismiss();
            });
        }).start();
    }

    private void setFreeze(boolean freeze) {
        setEnabled(!freeze);
        setCancelable(!freeze);
    }

    public void setEnabled(boolean enabled) {
        reviewText.setEnabled(enabled);
        // The rating bar is frozen along with the text and the button, so the values sent cannot
        // change mid-request.
        ratingBar.setEnabled(enabled);
        addReviewButton.setEnabled(enabled);
    }
}
