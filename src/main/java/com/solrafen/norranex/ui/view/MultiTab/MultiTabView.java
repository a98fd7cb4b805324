/*
 * A multipage container view that stacks a tab strip above a ViewPager and shows only pages whose
 * stored value is visible. createViewPager inflates both children and keeps the tab strip,
 * createPageAdapter filters the control's pages, and bindContent either styles the strip from the
 * control and links it to the pager or hides it. visibilityOfTabChanged inserts or removes one
 * page at runtime, keeping the pager order matched to the control's page order, then refreshes the
 * strip. onMeasure and onLayout place the two children in a vertical stack.
 */
package com.solrafen.norranex.ui.view.MultiTab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.controls.ExpandedNorranexPage;
import com.solrafen.norranex.config.controls.MultiTabControl;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.form.AbstractMultipageContainerView;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.values.SContainerValue;
import com.solrafen.norranex.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

public class MultiTabView extends AbstractMultipageContainerView<MultiTabControl, SContainerValue> {

    /**
     * Set in createViewPager; bindContent and visibilityOfTabChanged dereference it without a null
     * check, so it must be set before either runs.
     */
    private SlidingTabLayout slidingTabLayout;

    public MultiTabView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes straight from the spec whatever its mode; height is padding plus each
        // non-gone child's measured height and vertical margins. Example: padding 8 and 8, tab
        // strip 48, pager 400, no margins gives 464.
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int paddingHorizontal = getPaddingRight() + getPaddingLeft();
        int paddingVertical = getPaddingTop() + getPaddingBottom();
        int measuredHeight = paddingVertical;
        if (slidingTabLayout != null && View.GONE != slidingTabLayout.getVisibility()) {
            // The padding is subtracted because measureChildWithMargins adds this view's padding
            // itself; the pager is thus measured against the space left below the tab strip.
            measureChildWithMargins(slidingTabLayout, widthMeasureSpec, 0, heightMeasureSpec, measuredHeight - paddingVertical);
            measuredHeight += getMeasuredHeightWithMargins(slidingTabLayout);
        }

        ViewPager viewPager = getViewPager();
        if (viewPager != null && View.GONE != viewPager.getVisibility()) {
            measureChildWithMargins(viewPager, widthMeasureSpec, 0, heightMeasureSpec, measuredHeight - paddingVertical);
            measuredHeight += getMeasuredHeightWithMargins(viewPager);
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private int getMeasuredHeightWithMargins(View view) {
        // Children must carry FrameLayout.LayoutParams, otherwise this cast throws
        // ClassCastException.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        return view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed top to bottom from the padded corner at their measured sizes; the
        // pager starts below the strip's height plus its top and bottom margins.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (slidingTabLayout != null && View.GONE != slidingTabLayout.getVisibility()) {
            layoutView(slidingTabLayout, left, top, slidingTabLayout.getMeasuredWidth(), slidingTabLayout.getMeasuredHeight());
            top += getHeightWithMargins(slidingTabLayout);
        }

        ViewPager viewPager = getViewPager();
        if (viewPager != null && View.GONE != viewPager.getVisibility()) {
            layoutView(viewPager, left, top, viewPager.getMeasuredWidth(), viewPager.getMeasuredHeight());
        }
    }

    private void layoutView(View view, int l, int t, int width, int height) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        l += lp.leftMargin;
        t += lp.topMargin;
        view.layout(l, t, l + width, t + height);
    }

    private int getHeightWithMargins(View view) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        return view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected ViewPager createViewPager() {
        // Inflating with attach set to true makes both children direct children of this view,
        // which onMeasure and onLayout depend on.
        LayoutInflater.from(this.getContext()).inflate(R.layout.multi_tab_layout, this, true);
        final ViewPager viewPager = findViewById(R.id.pager);
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        return viewPager;
    }

    @Override
    protected void onPageCreated(List<SView> allControlsOnAllPages, List<SView> controlsOnPage) {
        super.onPageCreated(allControlsOnAllPages, controlsOnPage);
        // After the base handling, each control on the new page that already has a value is
        // enabled; controls without a value keep their current state.
        for (SView sView : controlsOnPage) {
            if (sView.getValue() != null) {
                sView.setViewEnabled(true);
            }
        }
    }

    /**
     * Shows or hides the tab whose page id matches; unknown or blank ids, and pages that are not
     * ExpandedNorranexPage, are ignored.
     */
    public void visibilityOfTabChanged(String pageControlId, boolean isVisible) {
        if (pageControlId == null || pageControlId.isEmpty()) {
            return;
        }

        // The first page whose id matches is used; any later page with the same id is never
        // reached.
        List<NorranexPage> pages = getControl().getPages();
        NorranexPage targetPage = null;
        for (NorranexPage norranexPage : pages) {
            if (norranexPage instanceof ExpandedNorranexPage) {
                ExpandedNorranexPage page = (ExpandedNorranexPage) norranexPage;
                if (pageControlId.equals(page.getPageId())) {
                    targetPage = norranexPage;
                    break;
                }
            }
        }

        if (targetPage == null) {
            return;
        }

        // The page's values are enabled or disabled before the pager changes, in both the show and
        // the hide case.
        enableValueOnPage(targetPage, isVisible);

        boolean notifyChanged = false;
        if (isVisible) {
            // A page already in the pager is left in place and no refresh happens.
            int indexOfPageInPager = getPagerAdapter().indexOf(targetPage);
            if (indexOfPageInPager < 0) {
                int targetPageIndex = pages.indexOf(targetPage);
                int lastRealTargetPageIndex = -1;

                // The insert index is one past the pager index of the last page at or before the
                // target, in control order, that is already shown. Example: control pages A, B, C,
                // D with the pager showing A and D; showing C finds A at 0, so C goes in at 1,
                // giving A, C, D. If no earlier page is shown, the page is inserted at 0.
                for (int i = 0; i <= targetPageIndex; i++) {
                    NorranexPage norranexPage = pages.get(i);
                    int pageIndex = getPagerAdapter().indexOf(norranexPage);
                    if (pageIndex >= 0) {
                        lastRealTargetPageIndex = pageIndex + 1;
                    }
                }

                if (lastRealTargetPageIndex == -1) {
                    lastRealTargetPageIndex = 0;
                }

                getPagerAdapter().addPage(lastRealTargetPageIndex, targetPage);
                notifyChanged = true;
            }
        } else {
            // Hiding always refreshes the strip, even when the page was not in the pager.
            getPagerAdapter().removePage(targetPage);
            notifyChanged = true;
        }

        if (notifyChanged) {
            // Rebuilds the tabs so they match the adapter's current page list.
            slidingTabLayout.update();
        }
    }

    @Override
    public void bindContent(SContainerValue value) {
        // When tabs are hidden the strip is set to GONE, so onMeasure and onLayout give it neither
        // space nor position.
        super.bindContent(value);
        MultiTabControl control = getControl();

        boolean isTabsVisible = control.isTabsVisible();
        if (isTabsVisible) {
            applyControlSettings(slidingTabLayout, control);
            slidingTabLayout.setViewPager(getViewPager());
        } else {
            slidingTabLayout.setVisibility(View.GONE);
        }
    }

    private void applyControlSettings(SlidingTabLayout slidingTabLayout, MultiTabControl control) {
        double scale = getScale();
        // The scale is applied to both tab height and font size; a height of 40 at scale 1.5 gives
        // 60 pixels, and the cast drops any fraction.
        int heightForTab = (int) (control.getTabHeight() * scale);
        int defaultColor = control.getTabBackgroundDefaultColor().getValue();
        int selectedColor = control.getTabBackgroundSelectedColor().getValue();
        SlidingTabLayout.TabColorizer customColorizer = new SimpleTabColorizer(selectedColor);

        ViewGroup.LayoutParams layoutParams = slidingTabLayout.getLayoutParams();
        layoutParams.height = heightForTab;
        // The indicator is as thick as the tab, so the selected color fills the whole selected tab
        // while the others show the default background.
        slidingTabLayout.setSelectedIndicatorThickness(heightForTab);
        slidingTabLayout.setBackgroundColor(defaultColor);
        slidingTabLayout.setCustomTabColorizer(customColorizer);

        MultiTabControl.TabMode tabMode = control.getTabMode();
        boolean isTintedIcon = control.isTintedIcon();
        SlidingTabLayout.TabProvider tabProvider = getTabProvider(
                tabMode,
                (float) (control.getTabFontSize() * scale),
                StylingUtils.getTypeFaceOneOf(control.getTabFontName()),
                isTintedIcon,
                createColorStateList(control),
                control.isTextBold());
        slidingTabLayout.setCustomTabView(tabProvider);
    }

    private ColorStateList createColorStateList(MultiTabControl multiTabControl) {
        // The first matching state set wins: selected tabs get the selected color and the wildcard
        // catches every other state, so the wildcard must stay last.
        return new ColorStateList(
                new int[][]{ new int[]{ android.R.attr.state_selected }, StateSet.WILD_CARD },
                new int[]{
                        multiTabControl.getTabContentSelectedColor().getValue(),
                        multiTabControl.getTabContentDefaultColor().getValue()
                }
        );
    }

    private SlidingTabLayout.TabProvider getTabProvider(
            MultiTabControl.TabMode tabMode,
            float textSize,
            Typeface textTypeface,
            boolean isTintedIcon,
            ColorStateList contentColor,
            boolean isTextBold) {
        CustomTabProvider.Builder builder;
        // ICON mode passes no text settings because it has no text view; any mode other than ICON
        // and ICON_TEXT gets the text-only layout. The content color is applied in every mode.
        switch (tabMode) {
            case ICON:
                builder = new CustomTabProvider.Builder(R.layout.multi_tab_custom_tab_icon, R.id.custom_tab_icon)
                        .setTintedIcon(isTintedIcon);
                break;
            case ICON_TEXT:
                builder = new CustomTabProvider.Builder(R.layout.multi_tab_custom_tab_icon_and_text, R.id.custom_tab_icon, R.id.custom_tab_text)
                        .setTextSize(textSize)
                        .setTextTypeface(textTypeface)
                        .setTintedIcon(isTintedIcon)
                        .setTextBold(isTextBold);
                break;
            default:
                builder = new CustomTabProvider.Builder()
                        .setTextSize(textSize)
                        .setTextTypeface(textTypeface)
                        .setTextBold(isTextBold);
        }
        return builder.setContentColor(contentColor).build();
    }

    /**
     * Only ExpandedNorranexPage entries are kept. A page with no stored value counts as visible, so
     * new pages show by default.
     */
    @Override
    public ColoredFormPageAdapter createPageAdapter(SViewFactory sViewFactory, SContainerValue value) {
        SFormValue formValue = value.getParentValue();
        List<NorranexPage> pages = getControl().getPages();
        List<NorranexPage> visiblePages = new ArrayList<>();
        // A null page list gives an adapter with no pages.
        if (pages != null) {
            for (NorranexPage norranexPage : pages) {
                if (norranexPage instanceof ExpandedNorranexPage) {
                    SContainerValue.Page pageValue = value.getPageById(((ExpandedNorranexPage) norranexPage).getPageId());
                    if (pageValue == null || pageValue.isVisible()) {
                        visiblePages.add(norranexPage);
                    }
                }
            }
        }

        // The adapter gets the parent form value, this view as its listener, and a colorizer that
        // reads each page's own background color.
        ColoredFormPageAdapter formPageAdapter = new ColoredFormPageAdapter(sViewFactory);
        formPageAdapter.addPageAll(visiblePages);
        formPageAdapter.setFormValue(formValue);
        formPageAdapter.setListener(this);
        formPageAdapter.setPageColorizer(new SimplePageColorizer());
        return formPageAdapter;
    }

    /**
     * Uses one indicator color for every tab and keeps dividers transparent.
     */
    private class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {

        private final int indicatorColor;

        SimpleTabColorizer(int indicatorColor) {
            this.indicatorColor = indicatorColor;
        }

        @Override
        public int getIndicatorColor(int position) {
            return indicatorColor;
        }

        @Override
        public int getDividerColor(int position) {
            return Color.TRANSPARENT;
        }
    }

    private class SimplePageColorizer implements ColoredFormPageAdapter.PageColorizer {

        /**
         * Pages that are not ExpandedNorranexPage get a transparent background.
         */
        @Override
        public int getPageColor(NorranexPage page, int pagePosition) {
            if (page instanceof ExpandedNorranexPage) {
                return ((ExpandedNorranexPage) page).getBackgroundColor().getValue();
            }
            return Color.TRANSPARENT;
        }
    }
}
