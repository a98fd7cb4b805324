/*
 * Shows one tab as an icon, a label and a count badge inflated from a layout, filled once from the
 * Tab it wraps. setSelected plays short animations only when the selected state actually changes:
 * the icon slides up and the label grows when selected, and both reverse when deselected. onLayout
 * then pins the visible badge over the icon's top-right corner.
 */
package com.solrafen.norranex.ui.applayouts.BottomNavigationBar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.norranex.work_order_invoice.R;

final class FixedTabView extends FrameLayout {
    private final BottomNavigationBar.Tab tab;

    /**
     * Icon lift and label sizes in pixels; the inactive lift is zero, so deselecting returns the
     * icon to rest.
     */
    private final int paddingTopInActive;
    private final int paddingTopActive;
    private final int textSizeActive;
    private final int textSizeInActive;

    private TextView labelView;
    private ImageView iconView;
    private TextView badge;
    private final int badgeOffsetLeft;
    private final int badgeOffsetTop;


    FixedTabView(Context context, BottomNavigationBar.Tab tab) {
        super(context);
        this.tab = tab;
        paddingTopActive = getResources().getDimensionPixelSize(R.dimen.nav_bottom_fixed_height_top_padding_inactive);
        paddingTopInActive = 0;
        textSizeActive = getResources().getDimensionPixelSize(R.dimen.nav_bottom_fixed_label_active);
        textSizeInActive = getResources().getDimensionPixelSize(R.dimen.nav_bottom_fixed_label_inactive);
        // 8dp turned into pixels and cut down to an int; at density 2.625 this gives 21.
        badgeOffsetLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context
                .getResources().getDisplayMetrics());
        badgeOffsetTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context
                .getResources().getDisplayMetrics());

        // With attachToRoot true the inflated views become children of this frame, so the lookups
        // below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.navigation_bottom_fixed_item, this, true);
        labelView = findViewById(R.id.fixed_bottom_navigation_title);
        iconView = findViewById(R.id.fixed_bottom_navigation_icon);
        badge = findViewById(R.id.fixed_bottom_navigation_badge);
        init();
    }


    @Override
    public void setSelected(boolean selected) {
        // Compares before calling super, so repeating the current state plays no animation.
        boolean changed = isSelected() != selected;
        super.setSelected(selected);
        if (changed) {
            if (selected) {
                select();
            } else {
                unSelect();
            }
        }
    }

    private void select() {
        Utils.moveUpView(iconView, paddingTopActive);
        Utils.changeTextSize(labelView, textSizeInActive, textSizeActive);
    }

    private void unSelect() {
        Utils.moveUpView(iconView, paddingTopInActive);
        Utils.changeTextSize(labelView, textSizeActive, textSizeInActive);
    }

    /**
     * Reads the tab only once; a later change to the Tab does not reach this view.
     */
    final void init() {
        setIcon(tab.getIcon());
        if (tab.getTitle() != null) {
            labelView.setText(tab.getTitle());
        }
        if (tab.getTextColors() != null) {
            labelView.setTextColor(tab.getTextColors());
        }
        if (tab.getTypeface() != null) {
            labelView.setTypeface(tab.getTypeface());
        }
        if (tab.getTextColors() != null) {
            labelView.setTextColor(tab.getTextColors());
        }
        if (tab.getIcon() != null) {
            setIcon(tab.getIcon());
        }
        if (tab.getBadge() != null) {
            setBadge(tab.getBadge());
        }
        if (tab.getBackgroundDrawable() != null) {
            setBackgroundIcon(tab.getBackgroundDrawable());
        }
    }

    public void setBadge(Integer i) {
        // 1500 shows "999+", 42 shows "42", and zero or negative hides the badge and clears its
        // text; a null value fails on unboxing, which init avoids by checking first.
        if (i > 0) {
            if (i > 999) {
                badge.setText("999+");
            } else {
                badge.setText(String.valueOf(i));
            }
            badge.setVisibility(VISIBLE);
        } else {
            badge.setVisibility(GONE);
            badge.setText("");
        }
    }

    private void setIcon(Drawable drawable) {
        if (drawable != null) {
            // Copies the drawable so the tint lands on this view's instance rather than on the
            // caller's drawable, and wraps it so tinting works on older platforms.
            if (drawable.getConstantState() != null) {
                drawable = drawable.getConstantState().newDrawable(getResources());
            }
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTintList(drawable, tab.getIconTintList());
            iconView.setImageDrawable(drawable);
        }
    }

    private void setBackgroundIcon(Drawable drawable) {
        // setBackground exists only from JELLY_BEAN on, so older versions use the older method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(drawable);
        } else {
            setBackground(drawable);
        }
    }

    public BottomNavigationBar.Tab getTab() {
        return tab;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super so the icon's bounds are final; with the icon's right at 100 and an
        // offset of 21, the badge starts at x 79.
        if (badge.getVisibility() == VISIBLE) {
            int startPoint = iconView.getRight() - badgeOffsetLeft;
            int topPoint = iconView.getTop() - badgeOffsetTop;
            int endPoint = startPoint + iconView.getMeasuredWidth() + iconView.getPaddingLeft() + iconView.getPaddingRight();
            int bottomPoint = topPoint + iconView.getMeasuredHeight();
            badge.layout(startPoint, topPoint, endPoint, bottomPoint);
        }
    }
}
