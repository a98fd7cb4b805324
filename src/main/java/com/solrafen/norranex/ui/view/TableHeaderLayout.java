/*
 * Header row that accepts at most one ImageView and one FieldView as children. Enabling or
 * disabling the row passes the state to the field, dims the add icon, and routes the required flag
 * to the field.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TableHeaderLayout extends LinearLayout {
    private ImageView addIconView = null;
    private FieldView fieldView = null;

    public TableHeaderLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The first ImageView and first FieldView are kept. Later ones, and any other view type,
        // are silently dropped without being added.
        if (child instanceof ImageView) {
            if (addIconView != null) {
                return;
            }
            addIconView = (ImageView) child;
        } else if (child instanceof FieldView) {
            if (fieldView != null) {
                return;
            }
            fieldView = (FieldView) child;
        } else {
            return;
        }

        super.addView(child, index, params);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on an actual change. When disabled, the icon's alpha is reduced instead of the
        // icon being disabled.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (fieldView != null) {
                fieldView.setEnabled(enabled);
            }
            if (addIconView != null) {
                addIconView.setAlpha(enabled ? 1f : 0.27450980392156862745098039215686274509803921568627450980f);
            }
        }
    }

    public void setRequired(boolean required) {
        if (fieldView != null) {
            fieldView.setRequired(required);
        }
    }
}
