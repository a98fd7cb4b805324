/*
 * Lets a form treat its pages the same whether it shows a real pager or a single page, by page
 * number and adapter.
 */
package com.solrafen.norranex.ui.view;

import androidx.viewpager.widget.ViewPager;

import com.solrafen.norranex.ui.adapters.FormPageAdapter;
import com.solrafen.norranex.ui.view.form.FormLayout;

/**
 * The pages of a form: a real pager for multi-page forms or a single page in place.
 */
public interface IViewPager {
    int getCurrentPage();

    void setCurrentPage(int page);

    void setAdapter(FormPageAdapter adapter);

    /**
     * Page numbers are zero-based, like getCurrentPage and setCurrentPage.
     */
    FormLayout getPageView(int pageNumber);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
