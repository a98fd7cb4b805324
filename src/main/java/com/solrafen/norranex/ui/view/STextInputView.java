/*
 * STextInputView is a configurable text field control. The static factory reads a TextInput config
 * and, based on its data type, chooses the keyboard input type, the formatting watchers and a
 * compound validation. Each user edit goes through a TextWatcher into textChanged, which updates
 * the held SValue in place and calls postOnValueChanged; that method validates and, if the
 * SViewListener wants values, notifies it. setValue goes the other way: it stores a clone, strips
 * phone formatting and writes the text, showing currency in formatted form. An optional microphone
 * button requests RECORD_AUDIO and inserts the recognised speech at the cursor.
 */
package com.solrafen.norranex.ui.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.Instructions;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.interfaces.ActivityLifecycleListener;
import com.solrafen.norranex.interfaces.LazyView;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.speechtotext.SpeechToTextDialogFragment;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.validation.CompoundValidation;
import com.solrafen.norranex.ui.validation.Validation;
import com.solrafen.norranex.ui.validation.ValidationsFactory;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class STextInputView extends SEditTextView implements ActivityLifecycleListener, LazyView, ViewLifecycleListener,
        SpeechToTextDialogFragment.SpeechListener, SCanBeCleared, SView<SValue> {

    /**
     * Starts as SViewListener.DUMMY, so notifications work before a real listener is set.
     * onDestroyView sets it to null, which is why every use checks for null.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    /**
     * Its queue is cleared before each change is processed and again when the view is destroyed.
     */
    private final Handler handler = new Handler();

    private DataType dataType;

    /**
     * The current value, stored as a clone by setValue but changed in place by textChanged. It
     * stays null until setValue is first called, so the watchers ignore typed text until then.
     */
    private SValue value;
    private SValue defaultValue;
    /**
     * Starts true and changes only inside validate, which runs only when a validation is present;
     * needRequiredState reads it.
     */
    private boolean isValid = true;

    /**
     * Stays null when the config adds no rules, which makes validate() do nothing.
     */
    private Validation validation;
    private SpeechToTextDialogFragment speechToTextDialog = null;

    /**
     * Both watchers are created only for CURRENCY fields, and CurrencyFocusChangeListener swaps
     * them as focus changes.
     */
    protected CurrencyFormatter currencyFormatter;
    protected TextValueChangeListener textValueChangeListener;

    private Runnable onValueChangedRunnable = new Runnable() {
        @Override
        public void run() {
            changed();
        }
    };

    public STextInputView(Context context, String inputThemeName) {
        super(context, inputThemeName);
    }

    /**
     * Validation runs first, so the error display and state are already updated when the listener
     * receives the value.
     */
    private void changed() {
        validate();
        notifySViewListener();
    }

    public void getLazyValue(LazyValueCallback callback) {
        callback.onValueReceived(getValue());
    }

    /**
     * Builds a fully configured view from config. Input type flags are ORed into one int; for
     * example, a scrollable NUMBER input gets MULTI_LINE | CLASS_NUMBER | NUMBER_FLAG_DECIMAL |
     * NUMBER_FLAG_SIGNED.
     */
    public static SView createView(Context context, TextInput textInput) {
        STextInputView view = new STextInputView(context, textInput.getInputThemeName());

        view.setControlId(textInput.getControlId());
        if (StringUtils.isNotBlank(textInput.getPlaceHolder())) {
            view.setHint(textInput.getPlaceHolder());
        }
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setRequired(textInput.isRequired());
        if (StringUtils.isNotBlank(textInput.getDefaultValue())) {
            SValue value = new SValue();
            value.setTextValue(textInput.getDefaultValue());
            view.setDefaultValue(value);
        }
        DataType dataType = textInput.getDataType();
        view.setDataType(dataType);
        CompoundValidation validation = new CompoundValidation();
        // Accumulates InputType flags. Types that none of the branches below match add no class
        // bits, so those fields may end up with only the multi-line flag or with 0.
        int type = 0;
        if (textInput.isScrollable()) {
            view.setAutoExtension(textInput.getAutoExtension());
            // Config sizes are multiplied by the resource scale and truncated to int; for example,
            // maxHeight 100 at scale 1.5 gives 150 pixels. The context must be a NorranexContext
            // for this cast to work.
            double scale = ((NorranexContext) context).getNorranexResources().getScale();
            view.setMaxHeight((int) (textInput.getMaxHeight() * scale));
            if (textInput.getFrame() != null) {
                view.setMinHeight((int) (textInput.getFrame().getHeight() * scale));
            }
            type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            view.setGravity(Gravity.LEFT | Gravity.TOP);
        }
        // NUMBER and CURRENCY share a signed decimal numeric keyboard and differ only in the
        // formatting they get below.
        if (DataType.NUMBER.equals(dataType) || DataType.CURRENCY.equals(dataType)) {
            type |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        } else if (DataType.WEB_SITE.equals(dataType)) {
            type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
            validation.add(ValidationsFactory.webAddress());
        } else if (DataType.PHONE.equals(dataType)) {
            type |= InputType.TYPE_CLASS_PHONE;
            validation.add(ValidationsFactory.phone());
        } else if (DataType.EMAIL.equals(dataType)) {
            type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            validation.add(ValidationsFactory.email());
        } else if (DataType.TEXT.equals(dataType)) {
            type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        } else if (DataType.PASSWORD.equals(dataType)) {
            type |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if (DataType.CUSTOM.equals(dataType)) {
            type |= InputType.TYPE_CLASS_TEXT;
            Instructions instructions = textInput.getInstructions();
            if (instructions != null && StringUtils.isNotEmpty(instructions.getValidationRegex())) {
                validation.add(ValidationsFactory.customRegex(instructions.getValidationRegex()));
            }
        }

        // Формат валюты
        if (DataType.CURRENCY.equals(dataType)) {
            // The field starts unfocused, so the formatter that shows currency is attached first;
            // the focus listener replaces it with the plain value listener while the user edits.
            view.currencyFormatter = new CurrencyFormatter(view);
            view.textValueChangeListener = new TextValueChangeListener(view);
            view.addTextChangedListener(view.currencyFormatter);
            view.setOnFocusChangeListener(new CurrencyFocusChangeListener(view));
            view.setOnEditorActionListener(new EditorActionListener(view));
            view.setKeyPreImeListener(new CurrencyKeyPreImeListener(view));

            // Формат телефона
        } else if (DataType.PHONE.equals(dataType)) {
            // The phone formatter is registered before the value listener, so it comes first in
            // the watcher list.
            view.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            view.addTextChangedListener(new TextValueChangeListener(view));

            // Формат SSN
        } else if (DataType.SSN.equals(dataType)) {
            // The mask pattern is passed to MaskTextWatcher. SSN input also gets the ssn
            // validation rule.
            view.addTextChangedListener(new MaskTextWatcher("###-##-####"));
            view.addTextChangedListener(new TextValueChangeListener(view));
            validation.add(ValidationsFactory.ssn());


        } else if (DataType.ZIP.equals(dataType)) {
            view.addTextChangedListener(new MaskTextWatcher("#####-####"));
            view.addTextChangedListener(new TextValueChangeListener(view));
            validation.add(ValidationsFactory.zip());

        } else {
            view.addTextChangedListener(new TextValueChangeListener(view));
        }

        // A maxValue of 0 means no limit. For numeric types it caps the number; otherwise it caps
        // the character count, so maxValue 50 on a TEXT field adds maxChars(50).
        if (textInput.getMaxValue() != 0) {
            if (dataType == DataType.NUMBER || dataType == DataType.CURRENCY) {
                validation.add(ValidationsFactory.maxNumber(BigDecimal.valueOf(textInput.getMaxValue())));
            } else {
                validation.add(ValidationsFactory.maxChars(textInput.getMaxValue()));
            }
        }
        // The compound rule is stored only when it holds at least one rule, so fields without
        // rules skip validation entirely.
        if (!validation.isEmpty()) {
            view.validation = validation;
        }
        // for zip and ssn change keyboard on numeric only
        if (DataType.SSN.equals(dataType) || DataType.ZIP.equals(dataType)) {
            // SSN and ZIP take only the ten digit characters through a DigitsKeyListener.
            // setInputType is then not called, so the computed type flags are not applied to these
            // fields.
            view.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
        } else {
            view.setInputType(type);
        }

        view.setTypeface(StylingUtils.getTypeFaceOneOf(textInput.getCustomFontName()));

        // The button is added only when the config asks for speech input.
        if (textInput.isShowSpeechToText()) {
            view.addSpeechToTextButton();
        }
        return view;
    }

    public SValue getValue() {
        return value;
    }

    //add microphone view for speech to text
    protected void addSpeechToTextButton() {
        // The microphone fills the row height and is inserted at index 0 of afterTextGroup, ahead
        // of anything already in that group.
        ImageView microphone = new ImageView(getContext());
        microphone.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        microphone.setImageResource(R.drawable.ic_mic_black_32dp);
        microphone.setClickable(true);
        microphone.setBackgroundColor(Color.TRANSPARENT);
        microphone.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        microphone.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                checkPermissionAndStartRecord();
            }
        });
        afterTextGroup.addView(microphone, 0);
    }

    // strips everything but digits from values of phone inputs
    private void clearPhoneNumber(SValue value) {
        // Without a loaded config the value is left as it is. Otherwise the control is looked up
        // by controlId, and only PHONE text inputs have every non-digit removed, so "(555)
        // 123-4567" becomes "5551234567".
        Config config = NorranexApplication.getConfig();
        if (config == null) {
            return;
        }
        Control control = config.getControlById(controlId);
        if (control instanceof TextInput && ((TextInput) control).getDataType() == DataType.PHONE) {
            String phone = value.getTextValue().replaceAll("\\D", "");
            value.setTextValue(phone);
        }
    }

    public void setValue(SValue value) {
        // Stores the result of clone(getControlId()) rather than the caller's instance and then
        // cleans it. Calling setText fires the attached TextWatchers, so textChanged runs as well.
        this.value = value.clone(getControlId());
        clearPhoneNumber(this.value);
        if (this.value.isEmpty()) {
            setText("");
        } else {
            // The stored value keeps the plain number text, and only the displayed text is
            // converted to currency form.
            if (DataType.CURRENCY.equals(getDataType())) {
                String convertedText = Utils.convertBigDecimalToCurrency(this.value.getTextValue());
                setText(convertedText);
            } else {
                setText(this.value.getTextValue());
            }
        }
    }

    private void notifySViewListener() {
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }
    }

    private void validate() {
        if (validation != null) {
            // A status of 0 counts as valid. An error is shown only when the value is invalid and
            // its text is non-empty, so a blank field shows no error here; the required state
            // handles blank fields instead.
            isValid = validation.validate(getValue()).getStatus() == 0;
            final InstructionsPresenter presenter = getInstructionsPresenter();
            if (presenter != null) {
                if (!isValid && getValue() != null && StringUtils.isNotEmpty(getValue().getTextValue())) {
                    presenter.showError();
                } else {
                    presenter.hideError();
                }
            }
            // Refreshes the view's state so that a change in needRequiredState becomes visible.
            updateState();
        }
    }

    @Override
    protected boolean needRequiredState() {
        // The field shows the required state when the base class asks for it or when a validation
        // exists and the last check failed.
        return super.needRequiredState() || (validation != null && !isValid);
    }

    public void textChanged(String text) {
        // Changes the stored value directly. Both watchers check getValue() for null before
        // calling this method.
        SValue value = getValue();
        //if user has modified the value we need to set flag default to false
        value.setDefault(false);
        value.setTextValue(text);
        value.setEmpty(StringUtils.isEmpty(text));
        postOnValueChanged();
    }

    public void postOnValueChanged() {
        // Clears pending handler messages and then handles the change right away. When nobody
        // wants values, the method still validates so the error display stays current.
        handler.removeCallbacksAndMessages(null);
        if (sViewListener != null && sViewListener.wantReceive()) {
            changed();
        } else {
            //we need to at least validate value
            validate();
        }
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue value) {
        this.defaultValue = value;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void clear() {
        // Does nothing if no value was ever set. Otherwise it marks the value empty, and setValue
        // then shows an empty string.
        SValue value = getValue();
        if (value == null) {
            return;
        }
        value.setEmpty(true);
        setValue(value);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        super.setViewEnabled(isEnabled);
        // Copies the enabled flag into the value so that consumers of the value can see it.
        if (value != null) {
            value.setEnabled(isEnabled);
        }
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
        // Copies the visibility flag into the value in the same way.
        if (value != null) {
            value.setVisible(isVisible);
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public void onResume() {
    }

    //RECORD_AUDIO permission is needed for speech recognition
    @SuppressLint("CheckResult")
    private void checkPermissionAndStartRecord() {
        // The context must be both an RxPermissionDispatcherActivity and an AppCompatActivity.
        // There are three outcomes: if the permission is missing from the manifest, a toast is
        // shown; if it is denied, the rationale dialog is shown only when the system allows it; if
        // it is granted, recording starts.
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext())
                .requestPermissionResultEach(Manifest.permission.RECORD_AUDIO)
                .subscribe(permissionResult -> {

                    if (!permissionResult.isContainsInManifest()) {
                        Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!permissionResult.isGranted()) {
                        if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((AppCompatActivity) getContext(), Manifest.permission.RECORD_AUDIO)) {
                            doShowRationale();
                        }
                        return;
                    }
                    startSpeechToText();
                });
    }

    private void startSpeechToText() {
        String stopButton = Utils.getLocalString("speechStopButton", "Stop");
        String speechTitle = Utils.getLocalString("speechTitle", "Say something");
        // The dialog reports back to this view as its SpeechListener. It is kept in a field so
        // that onPause can dismiss it.
        speechToTextDialog = SpeechToTextDialogFragment.Companion.newInstance(speechTitle,
                stopButton,
                this);
        speechToTextDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), speechToTextDialog.getClass().getName());
    }

    private void doShowRationale() {
        PermissionDialog.Builder
                .withContext(getContext())
                .setMessage("Microphone permission is needed for speech to text")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    @Override
    public void onSuccess(String text) {
        if (StringUtils.isNotBlank(text)) {
            // The recognised text is inserted at the cursor rather than replacing the field. For
            // example, "ab|cd" with "xy" becomes "abxycd". The full resulting text then becomes
            // the value, and a new SValue is created if none exists yet.
            int selectionStartPosition = editText.getSelectionStart();
            Editable editable = editText.getText();
            editable.insert(selectionStartPosition, text);
            text = editText.getText().toString();
            SValue value = this.value == null ? new SValue(getControlId()) : this.value;
            value.setDefault(false);
            value.setTextValue(text);
            value.setEmpty(StringUtils.isEmpty(text));
            setValue(value);
            // Reports user input through the listener inherited from the base class before running
            // validation and notification.
            listener.onUserInput();
            postOnValueChanged();
        }
    }

    @Override
    public void onError(String errormessage) {
        // Only a non-null error message is shown, as a long toast.
        if (errormessage != null) {
            Toast.makeText(getContext(), errormessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroyView() {
        // Clears pending messages and drops both listeners. After this, the null checks skip any
        // further notifications.
        handler.removeCallbacksAndMessages(null);
        this.sViewListener = null;
        this.listener = null;
    }

    @Override
    public void onPause() {
        // Closes any open speech dialog when the host pauses.
        if (speechToTextDialog != null) {
            speechToTextDialog.dismiss();
        }
    }

    /**
     * This listener and the other nested listeners hold the view through a WeakReference, so a
     * registered listener does not keep the view reachable. The Back key clears focus, which makes
     * the focus listener format the text as currency again.
     */
    private static class CurrencyKeyPreImeListener implements KeyPreImeListener {

        private final WeakReference<STextInputView> textViewRef;

        public CurrencyKeyPreImeListener(STextInputView view) {
            textViewRef = new WeakReference<>(view);
        }

        @Override
        public void onKeyPreIme(int keyCode, KeyEvent event) {
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                STextInputView inputView = textViewRef.get();
                inputView.clearFocus();
            }
        }
    }

    private static class EditorActionListener implements TextView.OnEditorActionListener {

        private final WeakReference<STextInputView> textViewRef;

        public EditorActionListener(STextInputView view) {
            textViewRef = new WeakReference<>(view);
        }

        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            // Enter, Back or the IME Done action clears focus, hides the keyboard and consumes the
            // event by returning true. Any other action returns false and falls through to default
            // handling.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) ||
                    actionId == EditorInfo.IME_ACTION_DONE) {
                STextInputView textInputView = textViewRef.get();
                textInputView.clearFocus();
                Utils.hideKeyboard(textInputView.getContext(), textInputView);
                return true;
            }
            return false;
        }
    }

    private static class CurrencyFocusChangeListener implements View.OnFocusChangeListener {

        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFocusChangeListener(STextInputView view) {
            textViewRef = new WeakReference<>(view);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Each active watcher is removed before setText and the other one is added afterwards,
            // so the reformatting setText reaches neither watcher. On focus the field shows the
            // raw number for editing; on blur it shows the currency text again.
            STextInputView view = textViewRef.get();
            if (hasFocus) {
                view.removeTextChangedListener(view.currencyFormatter);
                String bigDecimalFromCurrency = Utils.getBigDecimalFromCurrency(view.getText().toString());
                view.setText(bigDecimalFromCurrency);
                view.addTextChangedListener(view.textValueChangeListener);
            } else {
                view.removeTextChangedListener(view.textValueChangeListener);
                String convertedText = Utils.convertBigDecimalToCurrency(view.getText().toString());
                view.setText(convertedText);
                view.addTextChangedListener(view.currencyFormatter);
            }
        }
    }

    private static class TextValueChangeListener implements TextWatcher {

        private final WeakReference<STextInputView> textViewRef;

        public TextValueChangeListener(STextInputView view) {
            textViewRef = new WeakReference<>(view);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Passes the whole text along, but only after a value has been set.
            STextInputView view = textViewRef.get();
            if (view.getValue() != null) {
                view.textChanged(s.toString());
            }
        }
    }

    private static class CurrencyFormatter implements TextWatcher {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFormatter(STextInputView view) {
            this.textViewRef = new WeakReference<>(view);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            STextInputView view = this.textViewRef.get();
            if (view.getValue() != null) {
                // Turns the displayed currency text back into plain number text before storing it,
                // so the value holds the number while the field shows currency.
                String formattedText = Utils.getBigDecimalFromCurrency(s.toString());
                view.textChanged(formattedText);
            }
        }
    }
}
