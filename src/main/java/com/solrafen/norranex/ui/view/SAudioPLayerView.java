/*
 * Shows an audio player with a play/pause toggle, a stop button, a seek bar and a time label,
 * driven by sessions from the shared AudioController. A non-empty value enables the controls. If
 * the controller is already playing a track whose id matches the one built for this view, the view
 * reattaches to that session and binds its listener. While playing, updateHandler polls the
 * position once a second to move the seek bar and the label. Session callbacks reset the buttons
 * and stop the polling, and detaching from the window also stops the polling.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.audio.AudioController;
import com.solrafen.norranex.audio.AudioTrack;
import com.solrafen.norranex.audio.AudioUtils;
import com.solrafen.norranex.audio.PlaybackSession;
import com.solrafen.norranex.audio.PlaybackSessionListener;
import com.solrafen.norranex.config.controls.AudioPlayer;
import com.solrafen.norranex.config.themes.ControlTheme;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SAudioValue;

import timber.log.Timber;

public class SAudioPLayerView extends FrameLayout implements SView<SAudioValue> {
    private ToggleButton playPauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;

    /**
     * Runs ElapsedTimeUpdater every 1000 ms; stopUpdating removes every pending post at once.
     */
    private Handler updateHandler;

    private AudioPlayer control;
    private String controlId;

    private SAudioValue value;
    /**
     * Session for this view's track; null when nothing is bound.
     */
    private PlaybackSession playbackSession;
    private ViewPlaybackSessionListener playbackSessionListener;
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Tapping the time label switches between elapsed and remaining time.
     */
    private CountDownType countDownType = CountDownType.ELAPSED_TIME;

    public SAudioPLayerView(Context context, AudioPlayer control) {
        super(context);
        this.control = control;

        LayoutInflater.from(context).inflate(R.layout.audio_player, this);
        playPauseButton = findViewById(R.id.play_pause_button);
        stopButton = findViewById(R.id.stop_button);
        seekBar = findViewById(R.id.seek_bar);
        timeView = findViewById(R.id.time_view);
        customizeView();

        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle follows the session's real playing state, not the button's checked
                // state.
                if (playbackSession != null && playbackSession.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });

        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });

        timeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the mode; the label shows it on the next update.
                countDownType = countDownType == CountDownType.ELAPSED_TIME
                        ? CountDownType.REMAINING_TIME : CountDownType.ELAPSED_TIME;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in seconds, so 42 becomes 42000 ms.
                int msec = seekBar.getProgress() * 1000;
                seekTo(msec);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // Must exist before disable(), whose reset() calls stopUpdating() on it.
        updateHandler = new Handler();
        playbackSessionListener = new ViewPlaybackSessionListener();
        disable();
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    public static SAudioPLayerView createView(Context context, AudioPlayer control) {
        SAudioPLayerView audioPlayerView = new SAudioPLayerView(context, control);
        audioPlayerView.setControlId(control.getControlId());

        return audioPlayerView;
    }

    private void customizeView() {
        // Each part is hidden when the config turns it off.
        if (!control.isShowStopButton()){
            stopButton.setVisibility(View.GONE);
        }
        if (!control.isShowSeekBar()){
            seekBar.setVisibility(View.GONE);
        }
        if (!control.isShowElapsedTime()){
            timeView.setVisibility(View.GONE);
        }

        // Uses the app's button theme when the control has no color theme.
        ControlTheme theme = control.getColorTheme() == null ? NorranexApplication.getAppTheme().getButtonTheme() : control.getColorTheme();
        int controlColor = theme.getTextColor();
        int bgColor = theme.getTranslucent() ? Color.TRANSPARENT : theme.getBackgroundColor();
        setBackgroundColor(bgColor);
        timeView.setTextColor(controlColor);
        // MULTIPLY tints the existing button and seek bar drawables with the text color.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(controlColor, PorterDuff.Mode.MULTIPLY);
        stopButton.getBackground().setColorFilter(filter);
        playPauseButton.getBackground().setColorFilter(filter);
        seekBar.getProgressDrawable().setColorFilter(filter);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SAudioValue getValue() {
        return value;
    }

    @Override
    public void setValue(SAudioValue value) {
        // A null value becomes an empty value; any other is cloned under this control id.
        this.value = value != null ? value.clone(getControlId()) : SAudioValue.createEmpty();

        if (this.value.isEmpty()) {
            disable();
        } else {
            enable();
        }

        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this.value);
        }
    }

    /**
     * Enabling with an empty or null value still turns the buttons on; play ignores a null value but
     * would read an empty path.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            enable();
        } else {
            disable();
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
    public void setViewEnabled(boolean isEnabled) {
        this.setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only stops polling and unbinds the listener; the session is not stopped here.
        stopUpdating();
        if (playbackSession != null) {
            playbackSession.unbindListener();
        }
    }

    private void disable() {
        playPauseButton.setEnabled(false);
        playPauseButton.setAlpha(0.2745098f);
        stopButton.setEnabled(false);
        stopButton.setAlpha(0.2745098f);
        seekBar.setEnabled(false);

        // Runs before playbackSession is cleared, so reset can still unbind it.
        reset();

        if (playbackSession != null) {
            playbackSession.unbindListener();
        }

        playbackSession = null;
    }

    private void enable() {
        playPauseButton.setEnabled(true);
        playPauseButton.setAlpha(1.0f);
        stopButton.setEnabled(true);
        stopButton.setAlpha(1.0f);
        seekBar.setEnabled(true);

        // Reattaches only when the controller's current track id matches this view's id.
        boolean isPlaying = isPlayingMe();
        if (isPlaying) {
            playbackSession = AudioController.getInstance(getContext()).getCurrentPlaying();
            if (playbackSession != null) {
                playbackSession.bindListener(playbackSessionListener);
            }
        } else {
            if (playbackSession != null) {
                playbackSession.unbindListener();
            }
            playbackSession = null;

            stopUpdating();
        }
        updateTime(playbackSession);
        if (isPlaying) {
            // Restarts once-a-second polling for a session already playing.
            updateHandler.postDelayed(new ElapsedTimeUpdater(), 1000);
        }
        updatePlayPauseButton(playbackSession != null && playbackSession.isPlaying());
    }

    private boolean isPlayingMe() {
        PlaybackSession playbackSession = AudioController.getInstance(getContext()).getCurrentPlaying();
        boolean isPlaying = false;

        // With no current session or no value, this view is never the one playing.
        if (playbackSession != null && value != null) {
            AudioTrack audioTrack = playbackSession.getTrack();

            String audioId = AudioUtils.createAudioId(value.getPath(), control, this);
            isPlaying = audioTrack.getId().equals(audioId);
            Timber.d("playing: " + audioTrack.getId() + " current = " + audioId + "isPlaying = " + isPlaying);
        }

        return isPlaying;
    }

    /**
     * Keeps the session object, so a later play reuses it instead of creating one.
     */
    private void stop() {
        if (playbackSession != null) {
            playbackSession.stop();
        }

        reset();
    }

    private void reset() {
        updatePlayPauseButton(false);
        updateTime(null);
        stopUpdating();
        if (playbackSession != null) {
            playbackSession.unbindListener();
        }
    }

    private void stopUpdating() {
        updateHandler.removeCallbacksAndMessages(null);
    }

    private void pause() {
        if (playbackSession != null) {
            playbackSession.pause();
        }
        updatePlayPauseButton(false);
    }

    private void play() {
        // With no session and no value there is nothing to play, so only the toggle is unchecked.
        if (playbackSession == null && value == null) {
            updatePlayPauseButton(false);
            return;
        }
        if (playbackSession == null) {
            // The first play creates the track and its session through the controller.
            AudioTrack audioTrack = new AudioTrack(value.getPath(), AudioUtils.createAudioId(value.getPath(), control, this));
            playbackSession = AudioController.getInstance(getContext()).createPlaybackSession(audioTrack);
        }
        playbackSession.bindListener(playbackSessionListener);
        playbackSession.play();
        // Each play posts a new updater; pause() does not cancel it, but the listener's onPause
        // does.
        updateHandler.postDelayed(new ElapsedTimeUpdater(), 1000);
        updatePlayPauseButton(true);
    }

    private void seekTo(int msec) {
        if (playbackSession != null) {
            playbackSession.seekTo(msec);
        }
    }

    private void updateTime(PlaybackSession playbackSession) {
        // A missing session or a zero duration shows 00:00 with an empty bar.
        if (playbackSession == null || playbackSession.getDuration() == 0) {
            showTime(0);
            seekBar.setProgress(0);
            return;
        }
        // Milliseconds become whole seconds; for example, position 65400 of 180000 gives progress
        // 65 and 114 seconds remaining.
        int currentProgress = playbackSession.getCurrentPosition() / 1000;
        int remains = (playbackSession.getDuration() - playbackSession.getCurrentPosition()) / 1000;
        // The seek bar's maximum is reset only when the duration in seconds changes.
        if (seekBar.getMax() != playbackSession.getDuration() / 1000) {
            seekBar.setMax(playbackSession.getDuration() / 1000);
        }
        seekBar.setProgress(currentProgress);

        if (countDownType == CountDownType.ELAPSED_TIME) {
            showTime(currentProgress);
        } else {
            showTime(remains);
        }
    }

    private void updatePlayPauseButton(boolean isPlaying) {
        playPauseButton.setChecked(isPlaying);
    }

    private void showTime(int seconds) {
        // A negative count shows --:--; for example, 125 shows 02:05.
        if (seconds >= 0) {
            timeView.setText("" + String.format("%02d:%02d", seconds / 60, seconds % 60));
        } else {
            timeView.setText("--:--");
        }
    }

    private enum CountDownType {
        ELAPSED_TIME, REMAINING_TIME
    }

    private class ElapsedTimeUpdater implements Runnable {
        @Override
        public void run() {
            // Reads the controller's current session rather than this view's field, then reposts
            // itself until the handler is cleared.
            updateTime(AudioController.getInstance(getContext()).getCurrentPlaying());
            updateHandler.postDelayed(this, 1000);
        }
    }

    private class ViewPlaybackSessionListener implements PlaybackSessionListener {
        @Override
        public void onStop() {
            updatePlayPauseButton(false);
            // Shows the final position after the stop.
            updateTime(playbackSession);
            stopUpdating();
        }

        @Override
        public void onPause() {
            updatePlayPauseButton(false);
            stopUpdating();
        }

        @Override
        public void onError() {
            reset();
        }

        @Override
        public void onDestroy() {
            reset();

            // Drops the destroyed session, so the next play creates a new one.
            playbackSession = null;
        }
    }
}
