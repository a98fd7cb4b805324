/*
 * Embeds a YouTube player for one video control and hands fullscreen viewing to an external app.
 * The constructor adds a player fragment to the hosting activity's visible main fragment. setValue
 * then starts player initialization with this view as the listener. On success, the player cues
 * the video whose id is the value's text. When the user enters fullscreen, the video opens through
 * an ACTION_VIEW intent started for result. ActivityResultBus routes the result back to
 * onActivityResult by control id, and the player then leaves fullscreen.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.VideoButton;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * The fields are filled in stages: controlId and fragment in the constructor, sValue in setValue,
 * and player only after a successful, non-restored initialization.
 */
public class SYoutubeView extends FrameLayout implements YouTubePlayer.OnInitializedListener, SView, WaitActivityResult {
    /**
     * Tracks whether the external fullscreen launch is active, so a repeated fullscreen callback
     * does not start a second intent.
     */
    private boolean fullScreen = false;
    private String controlId;
    private SValue sValue;
    private YouTubePlayer player;
    private CustomYouTubePlayerFragment fragment;

    public SYoutubeView(Context context, VideoButton videoButton) {
        super(context);
        controlId = videoButton.getControlId();
        // The context must be an RxPermissionDispatcherActivity, or this cast throws
        // ClassCastException.
        RxPermissionDispatcherActivity activity = (RxPermissionDispatcherActivity) getContext();
        activity.getLayoutInflater().inflate(R.layout.youtube_layer, this, true);
        Fragment mainFragment = activity.getFragmentManager().findFragmentByTag("mainFragment");
        // getChildFragmentManager needs API 17 (JELLY_BEAN_MR1). If the main fragment is missing,
        // not visible, or the API is lower, fragment stays null and setValue never initializes a
        // player.
        if (mainFragment != null && mainFragment.isVisible() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            FragmentManager fm = mainFragment.getChildFragmentManager();
            fragment = CustomYouTubePlayerFragment.newInstance();
            // The control id is the fragment tag, so each control replaces whatever was in
            // youtube_container.
            fm.beginTransaction().replace(R.id.youtube_container, fragment, controlId).commit();
        }
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
        // When the player was restored, none of this setup runs and the player field keeps its
        // previous value.
        if (!wasRestored) {
            player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
            player.setShowFullscreenButton(true);
            // getValue() is the SValue that setValue stored before it called initialize, so the
            // video id is its text.
            final String videoId = getValue().getTextValue();
            player.cueVideo(videoId);
            player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                @Override
                public void onFullscreen(boolean isFullscreen) {
                    if (isFullscreen && !fullScreen) {
                        fullScreen = true;
                        Activity activity = (Activity) getContext();
                        // The start offset is whole seconds, truncated: at 75,900 ms the URL ends
                        // with "#t=75".
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId + "#t=" + player.getCurrentTimeMillis() / 1000));
                        intent.putExtra("finish_on_ended", true);
                        intent.putExtra("force_fullscreen", true);
                        // The bundle carries this control's id, so the request code the bus
                        // generates can later be matched back to this view in onActivityResult.
                        SBundle sBundle = new SBundle(getControlId());
                        activity.startActivityForResult(intent, ActivityResultBus.getInstance().generateRequestCode(sBundle));
                    } else {
                        // This branch runs when fullscreen is exited, and also when the entry
                        // callback repeats while the flag is already set. Either way the embedded
                        // player is forced out of fullscreen and the flag is reset.
                        player.setFullscreen(false);
                        fullScreen = false;
                    }
                }
            });

            this.player = player;
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        // The short "error" toast is shown for every failure, before the specific handling below.
        Toast.makeText(getContext(), "error", android.widget.Toast.LENGTH_SHORT).show();
        if (youTubeInitializationResult.isUserRecoverableError()) {
            // Recoverable errors get the library's resolution dialog, launched with request code
            // 1.
            youTubeInitializationResult.getErrorDialog((Activity) getContext(), 1).show();
        } else {
            String errorMessage = String.format("There was an error initializing the YouTubePlayer (%1$s)", youTubeInitializationResult.toString());
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return sValue;
    }

    @Override
    public void setValue(SValue value) {
        // A null value, or a missing fragment, leaves sValue unchanged and skips initialization
        // entirely.
        if (value != null && fragment != null) {
            this.sValue = value;
            String developerKey = getContext().getString(R.string.youtubeDeveloperKey);
            fragment.initialize(developerKey, this);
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
    public boolean onActivityResult(SBundle sBundle) {
        // Returns true only for results tagged with this control's id. The embedded player is then
        // taken out of fullscreen, but only if initialization has already succeeded.
        if (getControlId().equals(sBundle.getControlId())) {
            if (player != null) {
                player.setFullscreen(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Player fragment whose onSaveInstanceState turns off save-from-parent on each direct child of
     * its root view. It writes nothing to outState itself, so the framework does not save or
     * restore those children's state with the hierarchy.
     */
    public static class CustomYouTubePlayerFragment extends YouTubePlayerFragment {

        public static CustomYouTubePlayerFragment newInstance() {
            return new CustomYouTubePlayerFragment();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            View view = getView();
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    viewGroup.getChildAt(i).setSaveFromParentEnabled(false);
                }
            }
        }
    }
}
