/*
 * Keeps each target's Glide request not in the view's own tag but in a SparseArray held under one
 * shared tag id and keyed by the target's tagId, so every target on the view finds only its own
 * request.
 */
package com.solrafen.norranex.imageloader;

import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.ViewTarget;
import com.norranex.work_order_invoice.R;

/**
 * A Glide target tied to a view that loads something other than the view's own image; several such
 * targets can load into one view, each keeping its request under its own tag id.
 */
public abstract class CustomViewTarget<T extends View, Z> extends ViewTarget<T, Z> {

    private final int tagId;

    public CustomViewTarget(@NonNull T view, int tagId) {
        super(view);
        this.tagId = tagId;
    }

    @Override
    public void setRequest(@Nullable Request request) {
        // Glide reads the previous request through getRequest before starting a new load, so
        // distinct tagIds keep targets on one view from clearing each other's loads.
        getRequests().put(tagId, request);
    }

    @Nullable
    @Override
    public Request getRequest() {
        return getRequests().get(tagId);
    }

    /**
     * The requests of all such targets of the view, kept in one tag of the view.
     */
    @SuppressWarnings("unchecked")
    private SparseArray<Request> getRequests() {
        Object tag = view.getTag(R.id.glide_custom_view_target_tag);
        // Any other object under this tag is replaced by a new, empty array.
        if (tag instanceof SparseArray) {
            return (SparseArray<Request>) tag;
        }
        SparseArray<Request> requests = new SparseArray<>();
        view.setTag(R.id.glide_custom_view_target_tag, requests);
        return requests;
    }
}
