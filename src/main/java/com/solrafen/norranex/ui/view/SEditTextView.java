/*
 * A compound text input built as a vertical layout: a horizontal row (a leading group, an
 * autocomplete edit field and a trailing group holding a history drop-down button) with an
 * optional instructions view added below it. init builds the row, looks up an InputTheme by name
 * (falling back to the default theme), and scales its background and padding by the
 * NorranexContext scale. Two enable flags, the standard enabled state and a separate view-enabled
 * flag, are combined before being pushed to every descendant, and both feed custom drawable states
 * together with a required state that the themed background can show. A history adapter feeds the
 * field's drop-down, keyboard edits are reported to a UserInputListener through a wrapped input
 * connection, and auto-extension sizes the view to its text, clamped between the configured
 * minimum and maximum heights.
 */
package com.solrafen.norranex.ui.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.themes.InputTheme;
import com.solrafen.norranex.config.themes.InputThemeBackgroundFactory;
import com.solrafen.norranex.interfaces.HasInputHistory;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.adapters.FilteredItemsAdapterBase;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Most text and input setters simply delegate to the inner editText. The enable, focus, click and
 * history setters also keep state of their own here.
 */
public class SEditTextView extends LinearLayout implements HasInputHistory, SCanBeChanged {

    /**
     * Called before the IME sees a key. The event always continues to the default handling
     * afterwards, whatever the listener does.
     */
    protected interface KeyPreImeListener {
        void onKeyPreIme(int keyCode, KeyEvent event);
    }

    protected String controlId;

    /**
     * The horizontal row that carries the themed background. It mirrors this view's drawable state
     * and merges in the states of its children.
     */
    protected LinearLayout inputContainer;

    /**
     * Feeds the required drawable state, which is shown only while the text is blank and both
     * enable flags are true.
     */
    protected boolean required;

    protected AutoCompleteTextViewWithWrapper editText;

    /**
     * Zero-weight, wrap-content group placed before the field. init adds nothing to it.
     */
    protected FrameLayout beforeTextGroup;

    /**
     * Trailing group; init adds the history button to it first.
     */
    protected ViewGroup afterTextGroup;

    private View historyButton;

    /**
     * When false, the row has no background and text changes skip the state refresh and redraw.
     */
    private boolean showBackground = true;

    /**
     * A second enable flag, independent of View.isEnabled(). Descendants are enabled only while
     * both flags are true.
     */
    private boolean isViewEnabled = true;

    private boolean isHistoryEnabled = false;

    /**
     * Built once in init and kept so that setShowBackground can restore it after removing it.
     */
    private Drawable backgroundDrawable;

    private FilteredItemsAdapterBase historyAdapter;

    /**
     * When true, both onMeasure methods size the field by its content instead of by the parent.
     */
    private boolean autoExtension = false;

    /**
     * An upper bound in pixels for auto-extension; 0 means no upper bound.
     */
    private int maxHeight = 0;

    private int minHeight = 0;

    /**
     * The unconverted size last passed to setTextSize. It is converted again on attach and on
     * orientation change, because NorranexContext.getFontSize can map the same value to a
     * different pixel size.
     */
    private float fontSize = 0;

    /**
     * Y position of the last ACTION_DOWN, used to get the drag direction on ACTION_MOVE.
     */
    private float InnerScrollYPos;

    /**
     * Notified by EditTextInputConnection before each keyboard edit is applied.
     */
    protected UserInputListener listener;

    private InputTheme inputTheme;

    private InstructionsPresenter instructionsPresenter;

    public SEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets inputTheme before init runs, so init does not fall back to the default theme.
     */
    public SEditTextView(Context context, String themeName) {
        super(context);
        inputTheme = NorranexApplication.getAppTheme().getInputThemeByName(themeName);
        init(context);
    }

    /**
     * init runs first, so editText exists when the XML attributes are applied. A missing maxLines
     * or lines attribute defaults to 1; for example, with no maxLines the field becomes
     * single-line.
     */
    public SEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

        final TypedArray a = context.obtainStyledAttributes(
                attrs,
                new int[] {
                        android.R.attr.hint,
                        android.R.attr.text,
                        android.R.attr.textSize,
                        android.R.attr.maxLines,
                        android.R.attr.lines
                });
        try {
            final String hint = a.getString(0);
            final String text = a.getString(1);
            final int maxLines = a.getInteger(3, 1);
            final int lines = a.getInteger(4, 1);
            editText.setText(text);
            editText.setHint(hint);
            // This fixed size replaces the theme font size that init applied and becomes the
            // stored fontSize.
            setTextSize(12);
            editText.setMaxLines(maxLines);
            editText.setSingleLine(maxLines == 1);
            editText.setLines(lines);
        } finally {
            a.recycle();
        }
    }

    /**
     * Shared by all constructors. The children must exist before the theme block touches editText,
     * and inputTheme is still null here for the XML constructors.
     */
    protected void init(final Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setPadding(0,0,0,0);
        setOrientation(VERTICAL);

        inputContainer = new LinearLayout(context);
        inputContainer.setOrientation(HORIZONTAL);
        // The outer view takes focus only when none of its descendants wants it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        beforeTextGroup = new FrameLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);
        beforeTextGroup.setLayoutParams(params);
        beforeTextGroup.setPadding(0,0,0,0);
        beforeTextGroup.setFocusable(false);
        inputContainer.addView(beforeTextGroup);

        editText = new AutoCompleteTextViewWithWrapper(context);
        editText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, 1));
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setPadding(0, 0, 0, 0);

        // Taps on the field are forwarded to the outer view, so a listener set through
        // setOnClickListener, which registers on the outer view, still fires.
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SEditTextView.this.performClick();
            }
        });
        // AutoCompleteTextView treats a threshold of zero or less as 1, so filtering starts after
        // the first typed character.
        editText.setThreshold(0);
        // Sets TextView's private cursor drawable resource field to 0 by reflection. Any exception
        // is swallowed, leaving the default cursor in place.
        setCursorColor();
        inputContainer.addView(editText);

        afterTextGroup = new LinearLayout(context);
        ((LinearLayout) afterTextGroup).setOrientation(HORIZONTAL);
        afterTextGroup.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0));
        afterTextGroup.setPadding(0,0,0,0);
        afterTextGroup.setFocusable(false);
        inputContainer.addView(afterTextGroup);

        // The history button stays hidden until updateHistoryView finds history items. It is kept
        // unfocusable so that tapping it opens the drop-down without moving focus away from the
        // field.
        historyButton = new ImageButton(context);
        historyButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        historyButton.setVisibility(GONE);
        ((ImageButton)historyButton).setImageResource(R.drawable.ic_arrow_drop_down_black_32dp);
        ((ImageButton)historyButton).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        historyButton.setBackgroundColor(Color.TRANSPARENT);
        historyButton.setPadding(0,0,0,0);
        historyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.showDropDown();
            }
        });
        historyButton.setFocusable(false);
        historyButton.setFocusableInTouchMode(false);
        afterTextGroup.addView(historyButton);

        if (inputTheme == null){
            inputTheme = NorranexApplication.getAppTheme().getInputThemeByName("defaultInputTheme");
        }
        // The context must be a NorranexContext, or this cast throws.
        final double scale = ((NorranexContext) context).getNorranexResources().getScale();
        backgroundDrawable = InputThemeBackgroundFactory.getDrawable(scale, inputTheme, getResources());

        // The layout editor preview skips the theme font, colours and listeners.
        if (!isInEditMode()) {
            setTextSize(inputTheme.getFont().getSize());
            editText.setTypeface(StylingUtils.getAppTypeFace());
            // The theme padding is scaled and then truncated to whole pixels; for example, a scale
            // of 1.5 and a left padding of 7 gives 10 px.
            editText.setPadding((int) (scale * inputTheme.getPadding().getLeft()),
                    (int) (scale * inputTheme.getPadding().getTop()),
                    (int) (scale * inputTheme.getPadding().getRight()),
                    (int) (scale * inputTheme.getPadding().getBottom()));

            // ColorStateList uses the first row that matches. When disabled, or when enabled but
            // view-disabled, the field uses the disabled border colour; only when both flags are
            // true does it use the theme font colour.
            int[][] states = {  {-android.R.attr.state_enabled},  // disabled
                    {-R.attr.state_view_enabled},  // viewDisabled
                    {android.R.attr.state_enabled} // enabled
            };

            final int color = getResources().getColor(R.color.disabled_input_border_color);
            int[] colors = {color,
                    color,
                    inputTheme.getFont().getColor().getValue()
            };
            final ColorStateList colorStateList = new ColorStateList(states, colors);
            editText.setTextColor(colorStateList);
            editText.setHintTextColor(color);

            // Also triggers refreshDrawableState, so the initial drawable state is computed with
            // the theme in place.
            setRequired(false);
            // Keeps the required state in step with the text as it becomes blank or filled.
            editText.addTextChangedListener(new EditTextChangedListener(this));
            // Returning false lets the default editor action run. setOnEditorActionListener
            // replaces this listener.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    return false;
                }
            });
        }

        inputContainer.setBackground(backgroundDrawable);
        inputContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        addView(inputContainer);
        // Together these make the background row reflect the custom states of this view and the
        // focus or press states of editText.
        inputContainer.setDuplicateParentStateEnabled(true);
        inputContainer.setAddStatesFromChildren(true);
        setVerticalScrollBarEnabled(true);
        // Clears the will-not-draw flag that a ViewGroup has by default, so this view's draw pass
        // is not skipped.
        setWillNotDraw(false);

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final NorranexContext norranexContext = (NorranexContext) getContext();
        if (norranexContext.isOrientationChanged()) {
            setRawTextSize(fontSize);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setRawTextSize(fontSize);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Prevent parent scrolling while we scrolling inner information
        final ViewParent parent = getParent();
        if (parent != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    InnerScrollYPos = event.getY();
                    if (editText.canScrollVertically(-1) || editText.canScrollVertically(1)) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float dY = event.getY() - InnerScrollYPos;
                    if ((dY > 0 && !editText.canScrollVertically(-1))
                            || (dY < 0 && !editText.canScrollVertically(1))) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    private void setCursorColor() {
        try {
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            field.set(editText,0);
        } catch (Exception ignored) {
        }
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        refreshDrawableState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            dispatchSetEnabled(enabled && isViewEnabled());
            refreshDrawableState();
        }
    }

    /**
     * The mirror of setEnabled for the second flag: descendants receive the logical AND of both
     * flags.
     */
    public void setViewEnabled(boolean enabled) {
        if (isViewEnabled() != enabled) {
            this.isViewEnabled = enabled;
            dispatchSetEnabled(enabled && isEnabled());
            refreshDrawableState();
        }
    }

    public boolean isViewEnabled() {
        return isViewEnabled;
    }

    /**
     * Recurses through every descendant, including the row, the field, the history button and any
     * instructions view.
     */
    protected final void dispatchSetEnabled(boolean enabled) {
        for (int i = 0; i < getChildCount(); i++) {
            dispatchSetEnabled(getChildAt(i), enabled);
        }
    }

    protected final void dispatchSetEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dispatchSetEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        setAnimation(null);
        if (visibility != VISIBLE) {
            if (editText.hasFocus()) {
                Utils.hideKeyboard(getContext(), editText);
            }
        }
        super.setVisibility(visibility);
    }

    /**
     * A blank-or-whitespace text counts as empty through StringUtils.isBlank.
     */
    protected boolean needRequiredState() {
        return isRequired() && StringUtils.isBlank(editText.getText()) && isEnabled() && isViewEnabled();
    }

    /**
     * The button is visible only when history is enabled, an adapter is set and its unfiltered
     * items are non-empty. The drop-down is dismissed on every call.
     */
    private void updateHistoryView() {
        if (isHistoryEnabled && historyAdapter != null) {
            if (!historyAdapter.getNonFilteredItems().isEmpty()) {
                historyButton.setVisibility(VISIBLE);
            } else {
                historyButton.setVisibility(GONE);
            }
        } else {
            historyButton.setVisibility(GONE);
        }

        editText.dismissDropDown();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (needRequiredState()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }
        if (isViewEnabled()) {
            mergeDrawableStates(drawableState, CustomViewStates.ENABLE_VIEW_STATE_SET);
        }
        return drawableState;
    }

    /**
     * Refreshes only the row's drawable state, not the state of this view.
     */
    public void updateState() {
        inputContainer.refreshDrawableState();
    }

    /**
     * Turning the option on switches the field height to wrap-content. Turning it off leaves the
     * height parameter as it is.
     */
    public void setAutoExtension(boolean autoExtension) {
        this.autoExtension = autoExtension;
        if (autoExtension) {
            editText.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        }
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setTextSize(float fontSize) {
        this.fontSize = fontSize;
        setRawTextSize(fontSize);
    }

    /**
     * Converts through NorranexContext and applies the result in pixels. It skips the call when
     * the pixel size already matches, which avoids a needless relayout.
     */
    private void setRawTextSize(float fontSize) {
        fontSize = ((NorranexContext) getContext()).getFontSize(fontSize);
        if (fontSize == editText.getTextSize()) {
            return;
        }
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    public int getInputType() {
        return editText.getInputType();
    }

    public void setTypeface(Typeface tf) {
        editText.setTypeface(tf);
    }

    public void setTypeface(Typeface tf, int style) {
        editText.setTypeface(tf, style);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    /**
     * A single colour replaces the ColorStateList set in init, so the disabled colours no longer
     * apply after this call.
     */
    public void setTextColor(int field) {
        editText.setTextColor(field);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setSingleLine() {
        editText.setSingleLine();
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // Registers on the inner field, so the listener reports the field's focus and not the
        // outer view's.
        editText.setOnFocusChangeListener(l);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        editText.setFocusable(focusable);
    }

    public void setCursorVisible(boolean visible) {
        editText.setCursorVisible(visible);
    }

    @Override
    public void setLongClickable(boolean longClickable) {
        super.setLongClickable(longClickable);
        editText.setLongClickable(longClickable);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        editText.setClickable(false);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        super.setFocusableInTouchMode(focusableInTouchMode);
        editText.setFocusableInTouchMode(focusableInTouchMode);
    }

    @Override
    public void setHistoryEnabled(boolean historyEnabled) {
        this.isHistoryEnabled = historyEnabled;
        editText.setAdapter(historyEnabled ? historyAdapter : null);
        updateHistoryView();
    }

    @Override
    public boolean isHistoryEnabled() {
        return isHistoryEnabled;
    }

    @Override
    public void setHistoryAdapter(FilteredItemsAdapterBase adapter) {
        this.historyAdapter = adapter;
        if (isHistoryEnabled) {
            editText.setAdapter(adapter);
        }
        updateHistoryView();
    }

    @Override
    public List<String> getHistoryItems() {
        final List<String> result = new ArrayList<String>();
        if (historyAdapter != null) {
            result.addAll(historyAdapter.getNonFilteredItems());
        }
        return result;
    }

    @Override
    public void addHistoryItem(String itemValue) {
        if (historyAdapter != null) {
            historyAdapter.add(0, itemValue);
            historyAdapter.notifyDataSetInvalidated();
            setHistoryAdapter(historyAdapter);
        }
    }

    @Override
    public void removeHistoryItem(int itemPosition) {
        if (historyAdapter != null && historyAdapter.getCount() > itemPosition) {
            historyAdapter.remove(historyAdapter.getItem(itemPosition));
        }
        updateHistoryView();
    }

    @Override
    public String getCurrentValue() {
        return getText().toString();
    }

    @Override
    public void setGravity(int gravity) {
        editText.setGravity(gravity);
    }

    @Override
    public int getGravity() {
        return editText.getGravity();
    }


    /**
     * Keeps its own viewEnabled flag instead of the TextView enabled state, so a logically
     * disabled field still shows its text and offers a copy menu on long press.
     */
    protected class AutoCompleteTextViewWithWrapper extends AutoCompleteTextView implements View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {

        private KeyPreImeListener keyPreImeListener;

        private PopupMenu popupMenu;

        /**
         * Starts from the text view's own enabled state at construction.
         */
        private boolean viewEnabled = isEnabled();

        private boolean viewFocusable = isFocusable();

        public AutoCompleteTextViewWithWrapper(Context context) {
            super(context);
            popupMenu = new PopupMenu(getContext(), this);
            popupMenu.getMenuInflater().inflate(R.menu.disabled_input_popup_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(this);
            this.setOnLongClickListener(this);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            if (keyPreImeListener != null) {
                keyPreImeListener.onKeyPreIme(keyCode, event);
            }
            return super.onKeyPreIme(keyCode, event);
        }

        // Wraps the connection so that user input is reported to the listener.
        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            final InputConnection connection = super.onCreateInputConnection(outAttrs);
            if (connection != null) {
                return new EditTextInputConnection(connection, false);
            }
            return connection;
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            if (viewEnabled) {
                mergeDrawableStates(drawableState, CustomViewStates.ENABLE_VIEW_STATE_SET);
            }
            return drawableState;
        }

        public void setKeyPreImeListener(KeyPreImeListener listener) {
            keyPreImeListener = listener;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (isClickable()) {
                return super.dispatchTouchEvent(event);
            }
            return false;
        }

        @Override
        public void setFocusable(boolean focusable) {
            this.viewFocusable = focusable;
            setViewFocusable(focusable);
        }

        /**
         * Turning focus on also allows focus in touch mode; View.setFocusable(false) also clears
         * focus in touch mode.
         */
        public void setViewFocusable(boolean focusable) {
            if (focusable) {
                // editText should be focusable
                setFocusableInTouchMode(true);
            }
            super.setFocusable(focusable);
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.viewEnabled = enabled;
            setViewFocusable(enabled && viewFocusable);
            refreshDrawableState();
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.copy_item) {
                final ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                final String copiedText = this.getText().toString();
                clipboardManager.setPrimaryClip(ClipData.newPlainText("copiedText", copiedText));
                return true;
            }
            return false;
        }

        @Override
        public boolean onLongClick(View v) {
            if (!viewEnabled) {
                popupMenu.show();
                return true;
            }
            return false;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int wrapeHeight = heightMeasureSpec;
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                if (autoExtension) {
                    wrapeHeight = MeasureSpec.makeMeasureSpec(SEditTextView.this.getHeight() - getVerticalMargins() - 1, MeasureSpec.EXACTLY);
                }
            }
            super.onMeasure(widthMeasureSpec, wrapeHeight);
        }

        public int getVerticalMargins() {
            return ((LayoutParams) getLayoutParams()).topMargin + ((LayoutParams) getLayoutParams()).bottomMargin;
        }
    }

    /**
     * Calls the listener before passing each delete, composing, commit or key call to the wrapped
     * connection, whether or not the text actually changes.
     */
    private class EditTextInputConnection extends InputConnectionWrapper {

        public EditTextInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (listener != null) {
                listener.onUserInput();
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (listener != null) {
                listener.onUserInput();
            }
            return super.setComposingText(text, newCursorPosition);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (listener != null) {
                listener.onUserInput();
            }
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (listener != null) {
                listener.onUserInput();
            }
            return super.sendKeyEvent(event);
        }
    }

    private static class EditTextChangedListener implements TextWatcher {

        /**
         * Holds the outer view only weakly. Only onTextChanged acts.
         */
        private final WeakReference<SEditTextView> textViewRef;

        public EditTextChangedListener(SEditTextView textView) {
            textViewRef = new WeakReference<SEditTextView>(textView);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // no op
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            SEditTextView textView = textViewRef.get();
            if (textView.showBackground) {
                textView.updateState();
                textView.invalidate();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // no op
        }
    }

    /**
     * Does nothing when the value is unchanged. Hiding removes the row's background; showing
     * restores the drawable built in init.
     */
    protected void setShowBackground(boolean show) {
        if (showBackground != show) {
            showBackground = show;
            final Drawable newBackground;
            if (showBackground) {
                newBackground = backgroundDrawable;
            } else {
                newBackground = null;
            }
            inputContainer.setBackground(newBackground);
        }
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        editText.removeTextChangedListener(watcher);
    }

    public void setKeyPreImeListener(KeyPreImeListener listener) {
        editText.setKeyPreImeListener(listener);
    }

    public void setKeyListener(KeyListener input) {
        editText.setKeyListener(input);
    }

    public void setSelection(int index) {
        editText.setSelection(index);
    }

    @ViewDebug.ExportedProperty(category = "text")
    public int getSelectionStart() {
        return editText.getSelectionStart();
    }

    @ViewDebug.ExportedProperty(category = "text")
    public int getSelectionEnd() {
        return editText.getSelectionEnd();
    }

    public void setInstructionsPresenter(InstructionsPresenter presenter) {
        instructionsPresenter = presenter;
        // Appends the presenter's view below the input row and starts it with its error hidden.
        addView(instructionsPresenter.getView());
        instructionsPresenter.hideError();
    }

    public InstructionsPresenter getInstructionsPresenter() {
        return instructionsPresenter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (autoExtension) {
            measureChild(editText, widthMeasureSpec, 0);
            int newHeight = editText.getMeasuredHeight() + editText.getVerticalMargins();
            if (newHeight > maxHeight && maxHeight > 0) {
                newHeight = maxHeight;
            } else if (newHeight < minHeight) {
                newHeight = minHeight;
            }
            getLayoutParams().height = newHeight;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.listener = listener;
    }
}
