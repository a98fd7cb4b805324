/*
 * Hosts the Remove and Cancel buttons shown in place of a list item and forwards their taps to one
 * Callback. init inflates the layout into this FrameLayout, looks up the sub container and both
 * buttons, and registers this view as their click listener. The other setters style those children
 * or store a colour for the helper that uses this view.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.utils.ViewUtils;

/**
 * Taps are forwarded only after setCallback has been called; until then onClick returns without
 * doing anything.
 */
@SuppressWarnings("unused")
public class ActionView extends FrameLayout implements View.OnClickListener {

    /**
     * ActionsItemHelper implements this and registers itself in its constructor, so each
     * ActionView normally reports to one helper.
     */
    public interface Callback {
        void onCancel();

        void onRemove();
    }

    private LinearLayout subContainerView;
    private Button removeButton;
    private Button cancelButton;

    /**
     * Only stored here. ActionsItemHelper reads it once, in its constructor, so it must be set
     * before the helper is built to take effect.
     */
    private int dismissViewBackgroundColor;

    private Callback callback;

    public ActionView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Attaching to this (true) makes the inflated views children of this FrameLayout, which is
        // why findViewById on this view finds them right after.
        LayoutInflater.from(getContext()).inflate(R.layout.action_view, this, true);
        subContainerView = (LinearLayout) findViewById(R.id.sub_container);
        removeButton = (Button) findViewById(R.id.btn_remove);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        removeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setActionViewBackgroundColor(int color) {
        ViewUtils.setBackgroundDrawable(subContainerView, new ColorDrawable(color));
    }

    public void setDismissViewBackgroundColor(int color) {
        this.dismissViewBackgroundColor = color;
    }

    public int getDismissViewBackgroundColor() {
        return dismissViewBackgroundColor;
    }

    /**
     * MULTIPLY tints the divider by multiplying its pixels with the given colour. The divider is
     * applied only if the resource resolves to a drawable.
     */
    public void setActionDividerColor(int color) {
        final Drawable drawable = getResources().getDrawable(R.drawable.divider_vertical_1);
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            subContainerView.setDividerDrawable(drawable);
        }
    }

    public void setTextRemove(String text, ColorStateList colors) {
        removeButton.setText(text);
        removeButton.setTextColor(colors);
    }

    public void setTextCancel(String text, ColorStateList colors) {
        cancelButton.setText(text);
        cancelButton.setTextColor(colors);
    }

    @Override
    public void onClick(View v) {
        if (callback == null) {
            return;
        }
        // The switch picks the Callback method by the id of the clicked button. Any other view id
        // is ignored.
        switch (v.getId()) {
            case R.id.btn_remove:
                callback.onRemove();
                break;
            case R.id.btn_cancel:
                callback.onCancel();
                break;
        }
    }
}
