/*
 * Shows a paged list of community questions fetched through a NewNorranexRequestor, with an Ask
 * button and a full-size progress overlay. createView sets the first-open flag and the requestor,
 * then calls loadQuestions. loadQuestions resets the adapter and page and loads page 0, which also
 * records the server's total. Scrolling to the bottom loads further pages while the adapter holds
 * fewer items than that total. Every request goes through loadMore, which shows the overlay, sets
 * the loading flag that blocks overlapping requests, converts dates and hands the result to a
 * caller-supplied handler. Tapping a question pushes a form that holds a response value for it.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.CommunityControl;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.transferobjects.CommunityQuestion;
import com.solrafen.norranex.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.norranex.ui.adapters.QuestionArrayAdapter;
import com.solrafen.norranex.ui.fragments.AddQuestionFragment;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SQuestionsValue;
import com.solrafen.norranex.values.SResponseValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SCommunityView extends RelativeLayout implements AdapterView.OnItemClickListener, SView<SQuestionsValue> {

    /**
     * The constructor's context cast to Activity; used for the layout inflater and the fragment
     * manager.
     */
    private Activity activity;
    /**
     * Must be set before any load; if it is null, the request call throws inside loadMore's try,
     * and that failure is routed to the handler's onError.
     */
    private NewNorranexRequestor requestor;
    private ListView listView;
    private View overlay;
    private QuestionArrayAdapter adapter;

    /**
     * Page index sent with the next request: 0 for the first load, raised by one for each scroll
     * load.
     */
    private int page = 0;
    private int pageSize = 10;
    /**
     * Total reported by the first page; while it stays 0 the scroll condition is false, so no
     * further pages load.
     */
    private int totalQuestions = 0;
    /**
     * True while a request is in flight; the scroll listener checks it so a second request is not
     * started.
     */
    private boolean loading = false;

    private String controlId;
    private SQuestionsValue value;

    /**
     * When true, renderList shows the explanation dialog even if questions were returned.
     */
    private boolean isFirstTimeOpened = true;

    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SQuestionsValue getValue() {
        return value;
    }

    @Override
    public void setValue(SQuestionsValue value) {

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public void setSViewListener(SViewListener sViewListener) {
        //ignore
    }

    public boolean isViewEnabled() {
        return isEnabled();
    }

    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    public SCommunityView(Context context, final CommunityControl communityLayoutInfo) {
        super(context);
        // The context must be an Activity, or this cast throws.
        this.activity = (Activity) context;
        this.controlId = communityLayoutInfo.getControlId();
        LayoutInflater inflater = activity.getLayoutInflater();
        inflater.inflate(R.layout.community_layout, this, true);
        listView = findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page only when the last row is visible, the first load has
                // created an adapter, more questions remain on the server and no request is
                // running. With 10 loaded and a total of 25, reaching the bottom requests page 1,
                // then page 2 at 20 items, and stops at 25.
                if (firstVisibleItem + visibleItemCount >= totalItemCount && adapter != null && adapter.getCount() < totalQuestions && !loading) {
                    // The page counter goes up before the request; it is stepped back when the
                    // request fails.
                    page++;
                    loadMore(new AsyncHandler<CommunityQuestionsResult>() {

                        @Override
                        public void onSuccess(CommunityQuestionsResult result) {
                            // Appends to the rows already shown, unlike a full reload, which
                            // replaces them.
                            adapter.addQuestions(result.getQuestions());
                        }

                        @Override
                        public void onError(Exception e) {
                            page--;
                        }


                    });
                }
            }
        });

        SystemButton button = findViewById(R.id.button_question);
        button.setVisibility(communityLayoutInfo.getDisableAddDiscussions() ? GONE : VISIBLE);
        button.setText(Utils.getLocalString("askButton", "Ask"));
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
                // Only a signed-in user, meaning non-null and not the EMPTY_USER sentinel, may
                // ask; anyone else gets an alert.
                if (userInfo != null && userInfo != UserLoginInfo.EMPTY_USER) {
                    AddQuestionFragment fragment = new AddQuestionFragment();
                    fragment.setRequestor(requestor);
                    fragment.setCallback(new Runnable() {

                        @Override
                        public void run() {
                            // After a question is added, the list reloads from page 0, so it shows
                            // the new entry.
                            loadQuestions();
                        }
                    });
                    fragment.show(activity.getFragmentManager(), "question");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
            }
        });

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated unattached and then added last with match-parent size, so it lies on top of the
        // list and covers the whole view while visible.
        overlay = vi.inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(View.GONE);
        this.addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected void renderList(List<CommunityQuestion> questions) {
        // The dialog appears when the first page is empty or the first-open flag is set;
        // afterwards the adapter's contents are replaced either way.
        Toast.makeText(getContext(), questions.size() + " items loaded.", Toast.LENGTH_LONG).show();
        if (questions.isEmpty() || isFirstTimeOpened) {
            String initialDiscussionExplanationMessage;
            String initialDiscussionExplanationTitle;
            // The control is looked up in the global config by this view's id, and the cast
            // assumes it is a CommunityControl.
            CommunityControl communityControl = (CommunityControl) NorranexApplication.getConfig().getControlById(controlId);

            String explainCommunityMessage = communityControl.getExplainCommunityMessage();
            // An empty configured message or title falls back to the matching localized string.
            if (StringUtils.isEmpty(explainCommunityMessage)) {
                initialDiscussionExplanationMessage = Utils.getLocalString("initialDiscussionExplanationMessage");
            } else {
                initialDiscussionExplanationMessage = explainCommunityMessage;
            }

            String explainCommunityTitle = communityControl.getExplainCommunityTitle();
            if (StringUtils.isEmpty(explainCommunityTitle)) {
                initialDiscussionExplanationTitle = Utils.getLocalString("initialDiscussionExplanationTitle");
            } else {
                initialDiscussionExplanationTitle = explainCommunityTitle;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(initialDiscussionExplanationMessage)
                    .setTitle(initialDiscussionExplanationTitle)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), null);
            builder.show();
        }

        adapter.setQuestions(questions);
    }

    public NewNorranexRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }

    public static SView createView(Context context, CommunityControl communityControl, NewNorranexRequestor requestor) {
        SCommunityView view = new SCommunityView(context, communityControl);
        // Order matters: the flag must be set before loading so renderList sees it, and the
        // requestor must be set before loadQuestions, because loadMore uses it.
        view.isFirstTimeOpened = isFirstTimeOpenTab();

        view.setRequestor(requestor);
        view.loadQuestions();

        return view;

    }

    /**
     * Returns false when the app module is not available, so the explanation then shows only for
     * an empty list.
     */
    private static boolean isFirstTimeOpenTab() {
        boolean res = false;
        NorranexApplication application = NorranexApplication.getInstance();

        NorranexAppModule appModule = application.getAppModule();
        if (null != appModule) {
            res = appModule.getAppPrefsProvider().getAppPrefs().isCommunityTabFirstOpened();
        }

        return res;
    }


    /**
     * Parses each question's date in GMT using the US-locale pattern with an AM/PM marker, then
     * replaces it with a local date-time string. A date that fails to parse is logged and left as
     * received.
     */
    private void fixDateTime(List<CommunityQuestion> communityQuestions) {
        final SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        for (CommunityQuestion question : communityQuestions) {
            try {
                Date date = sdf.parse(question.getDate());
                question.setDate(DateTimeUtils.convertDateToLocalString(date, DataType.DATETIME));
            } catch (ParseException e) {
                Timber.e(e.getMessage());
            }
        }
    }

    private void loadMore(final AsyncHandler<CommunityQuestionsResult> afterLoad) {
        showOverlay();
        try {
            loading = true;
            // On success, dates are converted and the caller's handler runs before loading is
            // cleared. On error, loading is cleared and the overlay hidden first.
            requestor.getQuestions(page, new BaseAsyncHandler<CommunityQuestionsResult>() {
                @Override
                public void onSuccess(CommunityQuestionsResult communityQuestionsResult) {
                    fixDateTime(communityQuestionsResult.getQuestions());
                    afterLoad.onSuccess(communityQuestionsResult);
                    loading = false;
                    goneOverlay();
                }

                @Override
                public void onError(Exception exc) {
                    loading = false;
                    goneOverlay();
                    afterLoad.onError(exc);
                }
            });
        } catch (Exception e) {
            // Catches failures thrown while starting the request and reports them through the same
            // onError path as a failed response.
            Timber.e(e);
            goneOverlay();
            loading = false;
            afterLoad.onError(e);
        }
    }

    private void loadQuestions() {
        // A fresh adapter discards all pages loaded earlier, and the page counter restarts at 0 to
        // match.
        adapter = new QuestionArrayAdapter(getContext());
        listView.setAdapter(adapter);
        page = 0;
        loadMore(new AsyncHandler<CommunityQuestionsResult>() {

            @Override
            public void onSuccess(CommunityQuestionsResult result) {
                renderList(result.getQuestions());
                // The total is recorded after the list renders; a failed first load leaves the
                // previous total unchanged.
                totalQuestions = result.getTotal();
            }

            @Override
            public void onError(Exception e) {
            }
        });

    }

    private void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
    }

    private void goneOverlay() {
        overlay.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped question becomes a response value with control id "question-item", pushed
        // inside a form whose id is this view's control id.
        CommunityQuestion question = (CommunityQuestion) listView.getAdapter().getItem(position);
        SResponseValue value = new SResponseValue();
        value.setControlId("question-item");
        value.setQuestionId(question.getId());
        value.setTextValue(question.getText());
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(value);
        NorranexApplication.getFormManager().pushForm(formValue);

    }
}
