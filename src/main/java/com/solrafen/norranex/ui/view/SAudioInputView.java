/*
 * Shows an icon input that records audio in another activity and keeps the result as an
 * SAudioValue. A tap is passed to sButtonClickListener, and the recording comes back through
 * onActivityResult. On success the recorded file is moved into the app media store under a name
 * built from the control id. The stored path then becomes the value, the icon switches from
 * microphone to play, and listeners are notified. Values are cloned under this view's control id
 * on both get and set.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.common.io.Files;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.controls.AudioInput;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.styled.ImageIconInputView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SAudioValue;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class SAudioInputView extends ImageIconInputView<SAudioValue> implements SView<SAudioValue>, WaitActivityResult {
    AudioInput audioInput;
    private SAudioValue value;

    /**
     * Copies id, config and required flag from the AudioInput control.
     */
    public static SAudioInputView createView(Context context, AudioInput audioInput) {
        SAudioInputView view = new SAudioInputView(context);
        view.setControlId(audioInput.getControlId());
        view.audioInput = audioInput;
        view.setRequired(audioInput.isRequired());
        return view;
    }


    public SAudioInputView(Context context) {
        super(context);
        init();
    }


    private void init() {
        initIconResourceId(R.drawable.ic_mic_black_48dp);
    }

    @Override
    public SAudioValue getValue() {
        // Returns a copy, so callers cannot change the stored value; returns null until a value
        // has been set.
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SAudioValue value) {

        // The value must be non-null, because it is cloned before any check.
        this.value = value.clone(getControlId());
        // An empty value shows the microphone icon and any other value shows the play icon.
        int iconResourceId = this.value.isEmpty() ? R.drawable.ic_mic_black_48dp
                : R.drawable.ic_play_circle_outline_black_48dp;
        setIconResourceId(iconResourceId);
        notifyViewListener(this.value);
    }

    @Override
    public boolean onActivityResult(SBundle data) {

        // Results meant for other controls are skipped by comparing control ids; the method
        // returns false in every case.
        if (getControlId().equals(data.getControlId())){
            if (data.getResultCode() == Activity.RESULT_OK) {
                SAudioValue audioValue = new SAudioValue(getControlId());
                boolean success = true;

                // The value stays empty unless the move below succeeds.
                audioValue.setEmpty(true);
                try {
                    String path = data.getData().getData().getPath();
                    File source = new File(path);
                    // The file is named after the control id, so each control has one media file.
                    File dest = InternalStorageProvider.getInstance().getAppStorage().media().newFile(getControlId() + ".m4a");
                    Files.move(source, dest);

                    audioValue.setPath(dest.getAbsolutePath());
                    audioValue.setEmpty(false);


                } catch (IOException e) {
                    Timber.e(e, "on saving audio");
                    success = false;
                }
                // On failure a localized error toast is shown and the previous value is kept.
                if (!success) {
                    Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
                } else {
                    setValue(audioValue);
                    notifyUserInputListener();
                }
            }
        }
        return false;
    }

    @Override
    protected void onClickInternal(View v) {
        if (sButtonClickListener != null){
            sButtonClickListener.onSButtonClick(this);
        }
    }
}
