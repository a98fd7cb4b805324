package com.solrafen.norranex.imageloader;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * The entry point of the Glide integration library.
 */
public final class GlideApp {
    /**
     * See {@link Glide#get(Context)}.
     *
     * @see Glide#get(Context)
     */
    public static Glide get(@NonNull Context context) {
        // Returns Glide's singleton for the application.
        return Glide.get(context);
    }

    /**
     * See {@link Glide#with(Context)}.
     *
     * @see Glide#with(Context)
     */
    public static GlideRequests with(@NonNull Context context) {
        // The cast holds only if the app's Glide module installs a factory that creates
        // GlideRequests; otherwise it throws ClassCastException.
        return (GlideRequests) Glide.with(context);
    }

    /**
     * See {@link Glide#with(FragmentActivity)}.
     *
     * @see Glide#with(FragmentActivity)
     */
    public static GlideRequests with(@NonNull FragmentActivity activity) {
        // Same cast requirement as the Context overload.
        return (GlideRequests) Glide.with(activity);
    }

    /**
     * See {@link Glide#with(View)}.
     *
     * @see Glide#with(View)
     */
    public static GlideRequests with(@NonNull View view) {
        // Same cast requirement as the Context overload.
        return (GlideRequests) Glide.with(view);
    }
}
