/*
 * Inflates one tab view per pager position for SlidingTabLayout. It fills an optional text view
 * with the page title and an optional icon view with an image loaded through Glide. All settings
 * are fixed through the nested Builder, whose build() copies its fields into a new provider; the
 * private constructor forces this route. A view id of -1 means that part of the tab is absent, so
 * the Builder constructor chosen decides whether a tab has text, an icon or both.
 */
package com.solrafen.norranex.ui.view.MultiTab;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.ui.adapters.FormPageAdapter;
import com.solrafen.norranex.ui.view.styled.TintableImageView;

public class CustomTabProvider implements SlidingTabLayout.TabProvider{
    private float textSize;
    private Typeface textTypeface;
    private ColorStateList contentColor;
    private boolean isTintedIcon;
    private boolean isTextBold;

    private int tabViewLayoutId;
    private int tabViewIconViewId;
    private int tabViewTextViewId;

    private CustomTabProvider() {}

    @Override
    public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
        // The view is inflated without being attached to the container; the returned view is left
        // for the caller to add.
        View tabView = LayoutInflater.from(container.getContext()).inflate(tabViewLayoutId, container, false);

        if (tabView != null && tabViewTextViewId != -1) {
            TextView tabTextView = tabView.findViewById(tabViewTextViewId);
            // The size is applied in raw pixels, so callers must pass an already scaled value; the
            // builder default of 14f means 14 pixels, not 14 sp.
            tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (textTypeface != null) {
                // A null typeface with bold set gives the default family in bold; a null typeface
                // without bold leaves the typeface from the inflated layout.
                if (isTextBold) {
                    tabTextView.setTypeface(textTypeface, Typeface.BOLD);
                } else {
                    tabTextView.setTypeface(textTypeface);
                }
            } else {
                if (isTextBold) {
                    tabTextView.setTypeface(null, Typeface.BOLD);
                }
            }

            if (contentColor != null) {
                 tabTextView.setTextColor(contentColor);
            }
            tabTextView.setText(adapter.getPageTitle(position));
        }

        if (tabView != null && tabViewIconViewId != -1) {
            // Icons are loaded only when the adapter is a FormPageAdapter; for any other adapter
            // the icon view stays as inflated.
            if (adapter instanceof FormPageAdapter) {
                String url = ((FormPageAdapter) adapter).getPageIcon(position);
                TintableImageView tabImageView = tabView.findViewById(tabViewIconViewId);
                GlideApp.with(container.getContext())
                        .load(url)
                        .into(tabImageView);

                // Tinting needs both the flag and a content color; an untinted icon shows the
                // loaded image's own colors.
                if (isTintedIcon && contentColor != null) {
                    tabImageView.setTintColor(contentColor);
                }
            }
        }
        return tabView;
    }

    public static class Builder {
        private float textSize = 14f;
        private Typeface textTypeface;
        private ColorStateList contentColor;
        private boolean isTintedIcon = false;
        private boolean isTextBold = false;

        private int tabViewLayoutId = -1;
        private int tabViewIconViewId = -1;
        private int tabViewTextViewId = -1;

        /**
         * Text-only setup: the icon id stays -1, so no icon is ever loaded.
         */
        public Builder() {
            this.tabViewLayoutId = R.layout.multi_tab_custom_tab_text;
            this.tabViewTextViewId = R.id.custom_tab_text;
        }

        /**
         * Icon-only setup: the text id stays -1, so the text size, typeface and bold settings have
         * no effect.
         */
        public Builder(int tabViewLayoutId, int tabViewIconViewId) {
            this.tabViewLayoutId = tabViewLayoutId;
            this.tabViewIconViewId = tabViewIconViewId;
        }

        public Builder(int tabViewLayoutId, int tabViewIconViewId, int tabViewTextViewId) {
            this.tabViewLayoutId = tabViewLayoutId;
            this.tabViewIconViewId = tabViewIconViewId;
            this.tabViewTextViewId = tabViewTextViewId;
        }

        public Builder setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setTextTypeface(Typeface textTypeface) {
            this.textTypeface = textTypeface;
            return this;
        }

        public Builder setContentColor(ColorStateList contentColor) {
            this.contentColor = contentColor;
            return this;
        }

        public Builder setTintedIcon(boolean isTintedIcon) {
            this.isTintedIcon = isTintedIcon;
            return this;
        }

        public Builder setTextBold(boolean isTextBold) {
            this.isTextBold = isTextBold;
            return this;
        }

        /**
         * Values are copied at build time, so changing the builder afterwards does not affect
         * providers it already built.
         */
        public CustomTabProvider build() {
            CustomTabProvider customTabProvider = new CustomTabProvider();
            customTabProvider.textSize = textSize;
            customTabProvider.textTypeface = textTypeface;
            customTabProvider.contentColor = contentColor;
            customTabProvider.isTintedIcon = isTintedIcon;
            customTabProvider.isTextBold = isTextBold;
            customTabProvider.tabViewLayoutId = tabViewLayoutId;
            customTabProvider.tabViewTextViewId = tabViewTextViewId;
            customTabProvider.tabViewIconViewId = tabViewIconViewId;
            return customTabProvider;
        }


    }
}
