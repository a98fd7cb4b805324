/*
 * Shows a business's reviews, their average rating and an add-review button. setValue stores the
 * business value and calls refreshReviewList. That method runs loadReviews on a background thread,
 * which fetches review pages until the server's total is reached. It then applies the result on
 * the main thread, but only if the view still shows the same business. The add button shows a
 * login dialog when no user is known. Otherwise it opens AddReviewFragment, whose callback reloads
 * the list.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Address;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.ReviewListControl;
import com.solrafen.norranex.database.JsonResponseParser;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.adapters.ReviewArrayAdapter;
import com.solrafen.norranex.ui.fragments.AddReviewFragment;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SBusinessValue;

import java.util.ArrayList;

import timber.log.Timber;

public class ReviewListView extends LinearLayout implements SView<SBusinessValue> {


    /**
     * Bound in the constructor from the inflated review_layout.
     */
    ListView reviewListView;

    RatingBar averageRatingBar;

    TextView averageRatingLabel;

    Button addReviewButton;

    private SBusinessValue value;

    private NewNorranexRequestor requestor;

    /**
     * The control is looked up by the fixed id "review-list", and the cast assumes that config
     * entry is a ReviewListControl.
     */
    public static SView createView(Context context, NewNorranexRequestor requestor) {
        ReviewListView reviewListView = new ReviewListView(context);
        ReviewListControl reviewListControl = (ReviewListControl) NorranexApplication.getConfig().getControlById("review-list");
        reviewListView.setControlId(reviewListControl.getControlId());
        reviewListView.setRequestor(requestor);
        return reviewListView;
    }

    public ReviewListView(Context context) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout's children here, which the
        // findViewById calls below depend on.
        layoutInflater.inflate(R.layout.review_layout, this);

        reviewListView = findViewById(R.id.review_list);
        // The ListView shows this empty view whenever its adapter is null or empty, which is how a
        // cleared list appears.
        reviewListView.setEmptyView(findViewById(R.id.review_list_empty_view));

        averageRatingBar = findViewById(R.id.review_avg_rating);
        averageRatingLabel = findViewById(R.id.review_avg_rating_txt);
        // Uses the localized string when present, otherwise the given English fallback.
        averageRatingLabel.setText(Utils.getLocalString("reviewAvgRating", "Average rating:"));

        addReviewButton = findViewById(R.id.btn_add_review);
        addReviewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
                // Both a null user and the EMPTY_USER sentinel count as not logged in; that case
                // only shows a message with an OK button that closes it.
                if (userInfo == null || userInfo == UserLoginInfo.EMPTY_USER) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
                            .setPositiveButton(Utils.getLocalString("okButton"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    // The fragment gets the business from the current value, so setValue must have
                    // run before the button is tapped.
                    AddReviewFragment addReviewFragment = new AddReviewFragment();
                    addReviewFragment.setRequestor(requestor);
                    addReviewFragment.setBusiness(value.getBusiness());
                    addReviewFragment.setCallback(new Runnable() {
                        @Override
                        public void run() {
                            refreshReviewList();
                        }
                    });
                    // The cast assumes the view's context is an Activity, and the dialog is shown
                    // through the platform fragment manager.
                    Activity activity = (Activity) getContext();
                    addReviewFragment.show(activity.getFragmentManager(), "add_review_fragment");
                }
            }
        });
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setSViewListener(SViewListener SViewListener) {
    }

    @Override
    public SBusinessValue getValue() {
        return value;
    }

    @Override
    public void setValue(SBusinessValue value) {
        // Stored before the refresh because refreshReviewList reads the business from this field.
        this.value = value;

        refreshReviewList();
    }

    private void refreshReviewList(){
        // loadReviews returns null when the business has no address; the list is then cleared.
        // The blocking network load runs on a background thread; the views are updated on the
        // main thread.
        final Business business = value.getBusiness();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BusinessReviews reviews = loadReviews(business);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Identity check: if setValue changed or cleared the business while this
                        // load ran, the stale result is dropped so it cannot overwrite the newer
                        // one.
                        if (value == null || value.getBusiness() != business) {
                            return;
                        }
                        if (reviews == null) {
                            // A null adapter makes the empty view appear, and the rating bar is
                            // reset to zero.
                            reviewListView.setAdapter(null);
                            averageRatingBar.setRating(0f);
                            return;
                        }
                        ReviewArrayAdapter reviewArrayAdapter = new ReviewArrayAdapter(getContext(), reviews.getReviews());
                        reviewListView.setAdapter(reviewArrayAdapter);
                        // The average comes from the last page fetched and is narrowed to float
                        // for the RatingBar.
                        averageRatingBar.setRating((float) reviews.getAverageRating());
                    }
                });
            }
        }).start();
    }

    /**
     * Static and synchronous, and it uses the shared requestor rather than the view's own. It
     * returns null only when the business has no address. On an exception it returns the reviews
     * gathered up to that point.
     */
    public static BusinessReviews loadReviews(Business business) {
        if (business.getAddresses().isEmpty()) {
            return null;
        }

        BusinessReviews result = null;
        try {

            // Only the first address's latitude and longitude are sent with the business name.
            Address address = business.getAddresses().get(0);
            BusinessReviews allReviews = new BusinessReviews();
            //reviews loaded so far are returned even if a later page fails
            result = allReviews;
            allReviews.setReviews(new ArrayList<>());
            int page = 0;
            // Pages start at 0 and are fetched until the collected count reaches the server's
            // total. Rating and total are taken from the latest page. A page that adds no reviews
            // ends the loop.
            do {
                String reviewJson = NewNorranexRequestor.getSharedInstance().getReviews(business.getName(), address.getLatitude(), address.getLongitude(), page);
                BusinessReviews reviews = JsonResponseParser.parseReviews(reviewJson);
                allReviews.setAverageRating(reviews.getAverageRating());
                allReviews.setTotalReviews(reviews.getTotalReviews());
                // For example, with a total of 25 and pages of 10, pages 0 to 2 give 10, 20 and
                // then 25 reviews, and the loop ends when 25 is no longer above 25. If the server
                // reports more than it returns, the empty page stops the loop.
                if (reviews.getReviews().isEmpty()) {
                    break;
                }
                allReviews.getReviews().addAll(reviews.getReviews());
                page++;
            } while (allReviews.getTotalReviews() > allReviews.getReviews().size());

        } catch (Exception e) {
            // Logged only; the partial result keeps the rating and total of the last page that
            // parsed.
            Timber.e(e, "on load");
        }
        return result;
    }

    /**
     * Set by createView from the review-list control's config.
     */
    private String controlId;
    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public NewNorranexRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }
}
