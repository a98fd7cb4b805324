/*
 * Builds each form page as a scrollable container inside a FormLayout, and can paint the page
 * background with a color from a pluggable PageColorizer. createFormLayout calls the overridden
 * createPageLayout, which wraps the base class's page layout in a scrollable container, and then
 * applies the colorizer's color when a colorizer has been set.
 */
package com.solrafen.norranex.ui.view.MultiTab;

import android.content.Context;
import android.view.ViewGroup;

import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.ui.adapters.BaseFormPageAdapter;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.form.FormLayout;

public class ColoredFormPageAdapter extends BaseFormPageAdapter {
    private PageColorizer pageColorizer;

    public ColoredFormPageAdapter(SViewFactory sViewFactory) {
        super(sViewFactory);
    }

    public void setPageColorizer(PageColorizer pageColorizer) {
        this.pageColorizer = pageColorizer;
    }

    @Override
    protected FormLayout createFormLayout(NorranexPage page, Context context, ViewGroup container, int position) {
        FormLayout formLayout = new FormLayout(context);
        // A null page yields an empty FormLayout with no form view set.
        if (page != null) {
            ViewGroup pageLayout = createPageLayout(context, page, position);
            // Without a colorizer the page keeps the background its layout already has.
            if (pageColorizer != null) {
                pageLayout.setBackgroundColor(pageColorizer.getPageColor(page, position));
            }
            formLayout.setFormView(pageLayout);
        }
        return formLayout;
    }

    @Override
    protected ViewGroup createPageLayout(Context context, NorranexPage page, int position) {
        return createScrollableContainer(super.createPageLayout(context, page, position), context);
    }

    public interface PageColorizer {
        int getPageColor(NorranexPage page, int pagePosition);
    }
}
