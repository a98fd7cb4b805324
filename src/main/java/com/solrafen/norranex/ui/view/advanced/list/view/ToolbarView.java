/*
 * Builds and drives the toolbar of a list screen. The constructor looks up each button in the
 * given toolbar view, labels it with localized text, and routes its clicks through onClick to an
 * ActionListener. Sort, simple search and advanced search are only set up when their flags are
 * true. setMode stores an integer mode, and toolbarUpdate turns it into a set of visible buttons,
 * asking the StateCallback whether share, add, edit and select-all may appear. A search runs from
 * the IME search action or the search button, and emptying the search field triggers a refresh.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.ui.view.SEditTextView;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.InputHistoryManager;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class ToolbarView extends ToolbarViewWrapper implements View.OnClickListener {
    private final View toolbarView;
    private SystemButton selectAllButton;
    private SystemButton toolbarAddButton;
    private SystemButton toolbarDoneButton;
    private SystemButton toolbarEditButton;
    private SystemButton toolbarCancelButton;
    private SystemButton toolbarSendButton;
    private SystemButton toolbarShareButton;
    private SystemButton toolbarRefreshButton;
    private SEditTextView toolbarSearchField;
    private String advancedControlId;
    private String shareButtonTitle;
    private boolean isShowRefresh;
    private boolean isShowSimpleSearch;
    private ActionListener actionListener;
    private StateCallback stateCallback;
    /**
     * Starts at 0, which toolbarUpdate treats as normal mode until setMode is called.
     */
    private int toolbarMode = 0;

    public ToolbarView(View toolbarView,
                       StateCallback stateCallback,
                       ActionListener actionListener,
                       boolean isShowRefresh,
                       boolean showSimpleSearch,
                       boolean isShowAdvancedSearch,
                       boolean isShowSortButton,
                       String shareButtonTitle,
                       String advancedControlId
    ) {
        this.toolbarView = toolbarView;
        this.stateCallback = stateCallback;
        this.actionListener = actionListener;
        this.isShowRefresh = isShowRefresh;
        this.isShowSimpleSearch = showSimpleSearch;
        this.shareButtonTitle = shareButtonTitle;
        this.advancedControlId = advancedControlId;
        // Must run after the field assignments above, because toolbarInit reads shareButtonTitle,
        // isShowSimpleSearch and advancedControlId.
        toolbarInit(isShowAdvancedSearch, isShowSortButton);
    }

    public void toolbarInit(boolean isShowAdvancedSearch, boolean isShowSortButton) {

        toolbarAddButton = toolbarView.findViewById(R.id.addToolbarButton);
        toolbarAddButton.setText(Utils.getLocalString("addButton", "Add"));
        toolbarAddButton.setOnClickListener(this);

        toolbarEditButton = toolbarView.findViewById(R.id.editToolbarButton);
        toolbarEditButton.setText(Utils.getLocalString("editButton", "Edit"));
        toolbarEditButton.setOnClickListener(this);

        toolbarDoneButton = toolbarView.findViewById(R.id.doneToolbarButton);
        toolbarDoneButton.setText(Utils.getLocalString("doneButton", "Done"));
        toolbarDoneButton.setOnClickListener(this);

        toolbarShareButton = toolbarView.findViewById(R.id.shareToolbarButton);
        toolbarShareButton.setText(shareButtonTitle);
        toolbarShareButton.setOnClickListener(this);

        toolbarCancelButton = toolbarView.findViewById(R.id.cancelToolbarButton);
        toolbarCancelButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
        toolbarCancelButton.setOnClickListener(this);

        toolbarSendButton = toolbarView.findViewById(R.id.sendToolbarButton);
        toolbarSendButton.setText(Utils.getLocalString("sendButton", "Send"));
        toolbarSendButton.setOnClickListener(this);

        selectAllButton = toolbarView.findViewById(R.id.selectAllButton);
        selectAllButton.setText(Utils.getLocalString("selectAllButton", "Select All"));
        // The tag tells onClick what the next press does: true selects all, false deselects. The
        // select and deselect modes flip it together with the label.
        selectAllButton.setTag(true);
        selectAllButton.setOnClickListener(this);

        toolbarRefreshButton = toolbarView.findViewById(R.id.refreshToolbarButton);
        toolbarRefreshButton.setText(Utils.getLocalString("rssRefreshButton", "Refresh"));
        toolbarRefreshButton.setOnClickListener(this);

        // When the flag is false, the sort button is left as the layout defines it and gets no
        // click listener, so onSort is never reached.
        if (isShowSortButton) {
            SystemButton sortButton = toolbarView.findViewById(R.id.sortToolbarButton);
            sortButton.setText(Utils.getLocalString("sortButton", "Sort"));
            sortButton.setOnClickListener(this);
            sortButton.setVisibility(View.VISIBLE);
        }

        // toolbarSearchField is only assigned in this branch and stays null otherwise. onClick
        // checks the same flag before touching it.
        if (isShowSimpleSearch) {
            LinearLayout simpleSearch = toolbarView.findViewById(R.id.simpleSearchToolbar);
            simpleSearch.setVisibility(View.VISIBLE);

            Config config = NorranexApplication.getConfig();
            toolbarSearchField = simpleSearch.findViewById(R.id.simpleSearchInput);
            toolbarSearchField.setTextSize(config.getInitTextSize());
            toolbarSearchField.setHistoryEnabled(true);
            // Input history is keyed by the advanced control id, so each list keeps its own search
            // history.
            InputHistoryManager.setInputHistory(advancedControlId, toolbarSearchField);
            toolbarSearchField.setVisibility(View.VISIBLE);
            toolbarSearchField.setTypeface(StylingUtils.getAppTypeFace());
            // Full width with weight 1 lets the field take the remaining space next to the search
            // button, which wraps its content with weight 0.
            LinearLayout.LayoutParams searchFieldLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            toolbarSearchField.setLayoutParams(searchFieldLayoutParams);
            toolbarSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
            toolbarSearchField.setSingleLine();
            toolbarSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            toolbarSearchField.setOnEditorActionListener(editorActionListener);
            toolbarSearchField.addTextChangedListener(textWatcher);

            SystemButton simpleSearchBtn = simpleSearch.findViewById(R.id.simpleSearchButton);
            simpleSearchBtn.setVisibility(View.VISIBLE);
            simpleSearchBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            simpleSearchBtn.setText(Utils.getLocalString("searchButton"));
            simpleSearchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field's text at click time, the same text the IME search action
                    // sends.
                    actionListener.onSimpleSearch(toolbarSearchField.getText().toString());
                }
            });
        }


        if (isShowAdvancedSearch) {
            SystemButton advancedSearchButton = toolbarView.findViewById(R.id.advancedSearchToolbarButton);
            advancedSearchButton.setText(Utils.getLocalString("advSearchButton"));
            advancedSearchButton.setSingleLine(true);
            advancedSearchButton.setEllipsize(TextUtils.TruncateAt.END);
            advancedSearchButton.setOnClickListener(this);
            advancedSearchButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setMode(int toolbarMode) {
        this.toolbarMode = toolbarMode;
        toolbarUpdate();
    }

    @Override
    public int getMode() {
        return toolbarMode;
    }

    @Override
    public void toolbarUpdate() {

        // 1 share, 2 edit, 3 deselect all, 4 select all, 5 no items, anything else normal
        switch (toolbarMode) {
            case 2:
                applyEditMode();
                break;
            case 1:
                applyShareMode();
                break;
            case 4:
                applySelectAllMode();
                break;
            case 3:
                applyDeselectAllMode();
                break;
            case 5:
                applyNoItemsMode();
                break;

            default:
                applyNormalMode();
        }
    }

    /**
     * The select-all label and tag are not touched here, so it keeps whichever select or deselect
     * state was applied last.
     */
    protected void applyShareMode() {
        toolbarSetShareVisible(false);
        toolbarSetAddVisible(false);
        toolbarSetEditVisible(false);
        toolbarSetRefreshVisible(false);
        toolbarSetDoneVisible(false);
        toolbarSetCancelVisible(true);
        toolbarSetSendVisible(true);
        toolbarSelectAllVisible(true);
    }

    /**
     * Only the Done button remains visible.
     */
    protected void applyEditMode() {
        toolbarSetShareVisible(false);
        toolbarSetAddVisible(false);
        toolbarSetEditVisible(false);
        toolbarSetRefreshVisible(false);
        toolbarSetCancelVisible(false);
        toolbarSetSendVisible(false);
        toolbarSelectAllVisible(false);

        toolbarSetDoneVisible(true);
    }

    protected void applyNoItemsMode() {

    }

    /**
     * Refresh follows the constructor flag. Share, add and edit are asked of the callback on every
     * update, so changes in its answers show on the next normal-mode update.
     */
    protected void applyNormalMode() {
        toolbarSetRefreshVisible(isShowRefresh);
        toolbarSetShareVisible(stateCallback.isShowShare());
        toolbarSetAddVisible(stateCallback.isShowAdd());
        toolbarSetEditVisible(stateCallback.isShowEdit());
        toolbarSetDoneVisible(false);

        toolbarSetCancelVisible(false);
        toolbarSetSendVisible(false);
        toolbarSelectAllVisible(false);
    }

    /**
     * The label and tag change together, so the next press sends false to onSelectAll.
     */
    protected void applyDeselectAllMode() {
        toolbarSelectAllVisible(stateCallback.isShowSelectAll());
        selectAllButton.setText(Utils.getLocalString("deselectAllButton", "Deselect All"));
        selectAllButton.setTag(false);
    }

    protected void applySelectAllMode() {
        toolbarSelectAllVisible(stateCallback.isShowSelectAll());
        selectAllButton.setText(Utils.getLocalString("selectAllButton", "Select All"));
        selectAllButton.setTag(true);
    }

    /**
     * This and the other visibility helpers use GONE rather than INVISIBLE, so hidden buttons take
     * no space in the toolbar.
     */
    private void toolbarSetEditVisible(boolean visible) {
        toolbarEditButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetShareVisible(boolean isVisible) {
        toolbarShareButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetSendVisible(boolean isVisible) {
        toolbarSendButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSelectAllVisible(boolean isVisible) {
        selectAllButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetRefreshVisible(boolean isVisible) {
        toolbarRefreshButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetAddVisible(boolean visible) {
        toolbarAddButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetCancelVisible(boolean visible) {
        toolbarCancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toolbarSetDoneVisible(boolean visible) {
        toolbarDoneButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Sort and advanced-search ids only arrive here when those buttons were given this
        // listener in toolbarInit. The simple search button has its own listener.
        switch (v.getId()) {

            case R.id.cancelToolbarButton:
                actionListener.onCancel();
                break;
            case R.id.addToolbarButton:
                actionListener.onAdd();
                break;
            case R.id.sortToolbarButton:
                actionListener.onSort();
                break;
            case R.id.refreshToolbarButton:
                // Clearing the field also runs the text watcher, whose onTextChanged calls
                // onRefresh for empty text before the explicit call below.
                if (isShowSimpleSearch) {
                    toolbarSearchField.setText("");
                }
                actionListener.onRefresh();
                break;
            case R.id.editToolbarButton:
                actionListener.onEdit();
                break;
            case R.id.doneToolbarButton:
                actionListener.onDone();
                break;
            case R.id.shareToolbarButton:
                actionListener.onShare();
                break;
            case R.id.sendToolbarButton:
                actionListener.onSend();
                break;
            case R.id.selectAllButton:
                // The tag is always a Boolean here, because it is set in toolbarInit and in both
                // select-all modes.
                boolean selectAll = (Boolean) v.getTag();
                actionListener.onSelectAll(selectAll);
                break;
            case R.id.advancedSearchToolbarButton:
                actionListener.onAdvancedSearch();
                break;
        }
    }

    /**
     * Returns true only for the search action, marking it handled. Other editor actions return
     * false and get default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                actionListener.onSimpleSearch(v.getText().toString());
                return true;
            }
            return false;
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Runs on every edit, but acts only when the text becomes empty, so deleting the query
        // triggers a refresh rather than a search.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (StringUtils.isEmpty(s)) {
                actionListener.onRefresh();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Receives every toolbar action. onSelectAll gets the select-all button's current tag, and
     * onSimpleSearch gets the search field's text.
     */
    public interface ActionListener {
        void onSimpleSearch(String text);

        void onAdvancedSearch();

        void onAdd();

        void onEdit();

        void onDone();

        void onCancel();

        void onShare();

        void onSend();

        void onRefresh();

        void onSelectAll(boolean select);

        void onSort();
    }

    /**
     * Queried on each normal-mode update and each select or deselect mode change to decide which
     * optional buttons appear.
     */
    public interface StateCallback {
        boolean isShowShare();

        boolean isShowAdd();

        boolean isShowEdit();

        boolean isShowSelectAll();
    }

}
