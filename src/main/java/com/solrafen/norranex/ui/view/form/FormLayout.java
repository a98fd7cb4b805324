/*
 * Frame that stacks a form page's control layout and, when one is set, its PDF view, both filling
 * the frame. Relayout and scroll calls go only to the control layout and do nothing while it is
 * unset, and the scroll position reads 0 in that case.
 */
package com.solrafen.norranex.ui.view.form;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.solrafen.norranex.ui.view.pdf.NorranexPdfFormView;

/**
 * One page of a form: the page's control layout (often inside a scroll view) and, for a PDF form,
 * the PDF view of the page.
 */
public class FormLayout extends FrameLayout {

    private ViewGroup formView;
    private NorranexPdfFormView pdfView;

    public FormLayout(Context context) {
        super(context);
    }

    public void setFormView(ViewGroup formView) {
        this.formView = formView;
        // Adds the view without removing an earlier form view, so calling this twice leaves both
        // in the frame while the field keeps only the newer one.
        addView(formView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ViewGroup getFormView() {
        return formView;
    }

    public void setPdfView(NorranexPdfFormView pdfView) {
        this.pdfView = pdfView;
        // If it is set after the form view, the PDF view lies above it and covers it, since both
        // fill the frame.
        addView(pdfView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public NorranexPdfFormView getPdfView() {
        return pdfView;
    }

    /**
     * Lays the page's controls out again, e.g. after a control was shown or hidden.
     */
    public void refreshFormLayout() {
        if (formView == null) {
            return;
        }
        // In a ScrollView the scrolled content is its single child, so that child is laid out
        // again too; a control that was shown or hidden then changes the scroll range.
        if (formView instanceof ScrollView && formView.getChildCount() > 0) {
            formView.getChildAt(0).requestLayout();
        }
        formView.requestLayout();
    }

    public int getFormScrollY() {
        // Returns 0 when no control layout is set.
        return formView != null ? formView.getScrollY() : 0;
    }

    public void scrollFormToY(int y) {
        // A ScrollView animates to y, while any other layout jumps there at once.
        if (formView instanceof ScrollView) {
            ((ScrollView) formView).smoothScrollTo(0, y);
        } else if (formView != null) {
            formView.scrollTo(0, y);
        }
    }

    /**
     * Jumps without animation for every kind of layout.
     */
    public void jumpFormToY(int y) {
        if (formView != null) {
            formView.scrollTo(0, y);
        }
    }
}
