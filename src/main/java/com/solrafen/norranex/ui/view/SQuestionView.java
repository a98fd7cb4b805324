/*
 * Shows a community question's text above a list of its responses, and lets a logged-in user post
 * a new response. setValue stores a copy of the value, shows the question text and starts
 * loadResponses. loadResponses covers the view with a progress overlay, fetches the responses
 * through the requestor, rewrites each response date into local display form and then renders the
 * list. The requestor must be set before setValue or a button click, and createView does this.
 * After AddResponseFragment runs its callback, the list is fetched again so the new response
 * appears.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.CommunityQuestionControl;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.transferobjects.CommunityResponse;
import com.solrafen.norranex.ui.adapters.ResponseArrayAdapter;
import com.solrafen.norranex.ui.fragments.AddResponseFragment;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SResponseValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class SQuestionView extends RelativeLayout implements SView<SResponseValue> {

    private Activity activity;
    private TextView question;
    private SResponseValue value;
    private ListView listView;
    /**
     * Stays null until setRequestor is called; createView sets it right after construction.
     */
    private NewNorranexRequestor requestor;
    private String controlId;
    /**
     * Full-size progress layer that loadResponses shows while a fetch is running.
     */
    private View overlay;

    public SQuestionView(Context context, CommunityQuestionControl control) {
        super(context);
        // The context must be an Activity; it is used for its layout inflater and its fragment
        // manager.
        activity = (Activity) context;
        controlId = control.getControlId();

        activity.getLayoutInflater().inflate(R.layout.question_layout, this, true);

        listView = findViewById(R.id.list);
        question = findViewById(R.id.question);
        question.setTypeface(StylingUtils.getAppTypeFace());
        question.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());

        SystemButton buttonQuestion = findViewById(R.id.button_question);
        buttonQuestion.setText(Utils.getLocalString("discResponseTitle", "Ask"));
        buttonQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
                // A null user and the EMPTY_USER sentinel both count as not logged in, so the
                // alert is shown and the fragment is never opened.
                if (userInfo == null || userInfo == UserLoginInfo.EMPTY_USER) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    return;
                }

                // The fragment gets the same requestor and the current question id, which relies
                // on setValue having already run.
                AddResponseFragment addResponseFragment = new AddResponseFragment();
                addResponseFragment.setRequestor(requestor);
                addResponseFragment.setQuestionId(value.getQuestionId());
                addResponseFragment.setCallback(new Runnable() {
                    @Override
                    public void run() {
                        // Reloading after a successful post replaces the adapter, so the new
                        // response appears in the list.
                        loadResponses();
                    }
                });
                addResponseFragment.show(activity.getFragmentManager(), "question");
            }
        });

        // It is inflated without attaching so it can be added below with MATCH_PARENT params;
        // being added after the inflated layout puts it on top of the list and the button.
        overlay = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(View.GONE);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.addView(overlay, p);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SResponseValue getValue() {
        return value;
    }

    @Override
    public void setValue(SResponseValue value) {
        // The stored copy is keyed to this view's control id, while the question text is read from
        // the argument itself.
        this.value = value.clone(getControlId());

        question.setText(value.getTextValue());
        loadResponses();
    }

    /**
     * The overlay is hidden on every path: after rendering on success, in onError, and in the
     * catch block when getResponses throws before any callback, for example with a null requestor.
     */
    private void loadResponses() {
        showOverlay();
        try {
            requestor.getResponses(value.getQuestionId(), new BaseAsyncHandler<List<CommunityResponse>>() {
                @Override
                public void onSuccess(List<CommunityResponse> value) {
                    // Response dates arrive as month/day/year with a 12-hour clock and an AM/PM
                    // marker; Locale.US fixes the marker text, and the GMT zone makes the parsed
                    // instant correct before it is converted to local time.
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                    for (CommunityResponse item : value){
                        try {
                            // Each item's date string is replaced in place; if one fails to parse,
                            // that item keeps its raw string and the error is only logged.
                            item.setDate(DateTimeUtils.convertDateToLocalString(formatter.parse(item.getDate()), DataType.DATETIME));
                        } catch (ParseException e) {
                            Timber.e(e.getMessage());
                        }
                    }
                    renderList(value);
                    goneOverlay();
                }

                @Override
                public void onError(Exception e) {
                    // On error the list is left as it was and no message is shown.
                    goneOverlay();
                }
            });
        } catch (Exception e) {
            Timber.e(e);
            goneOverlay();
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setSViewListener(SViewListener viewListener) {
    }

    /**
     * Each call builds a new adapter, which replaces the whole previous list instead of appending
     * to it.
     */
    protected void renderList(List<CommunityResponse> data) {
        CharSequence text = data.size() + " items loaded.";
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(getContext(), text, duration);
        toast.show();
        ResponseArrayAdapter questionsAdapter = new ResponseArrayAdapter(getContext(), data);
        listView.setAdapter(questionsAdapter);
    }

    public NewNorranexRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }

    private void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
    }

    private void goneOverlay() {
        overlay.setVisibility(View.GONE);
    }

    /**
     * Attaches the requestor before anything can call setValue or the button, because both depend
     * on it.
     */
    public static SView createView(Context context, CommunityQuestionControl control, NewNorranexRequestor requestor) {
        SQuestionView view = new SQuestionView(context, control);
        view.setRequestor(requestor);
        return view;
    }
}
