/*
 * Builds each form page for a pager and, when the form's control is a PdfForm with a non-blank
 * template and the page has a canvas, pairs it with a PDF view. The PDF views are kept in a
 * SparseArray keyed by pager position. switchMode shows or hides them all, and destroyItem
 * recycles them and drops them from the array. New PDF views read the current mode when they are
 * created, so pages built after a mode switch start in the matching state.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.CanvasSettings;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ExpandedNorranexPage;
import com.solrafen.norranex.config.controls.PdfForm;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.form.FormLayout;
import com.solrafen.norranex.ui.view.pdf.FormMode;
import com.solrafen.norranex.ui.view.pdf.NorranexPdfFormView;

import org.apache.commons.lang3.StringUtils;

public class FormPageAdapter extends BaseFormPageAdapter {
  /**
   * Holds an entry only for positions whose page got a PDF view and has not been destroyed;
   * lookups for any other position return null.
   */
  private SparseArray<NorranexPdfFormView> pdfViews = new SparseArray<>();
  /**
   * Read by addPdfPage each time a page is built, not only by switchMode.
   */
  private FormMode mode = FormMode.FORM;

  public FormPageAdapter(SViewFactory viewFactory) {
    super(viewFactory);
  }

  public FormMode getMode() {
    return mode;
  }

  /**
   * Updates only the PDF views currently held; pages built later pick up the mode in addPdfPage.
   * For example, switching to PDF sets every held view to VISIBLE, and switching to FORM sets them
   * to GONE. The form views themselves are left unchanged.
   */
  public void switchMode(FormMode newMode) {
    mode = newMode;
    for (int i = 0; i < pdfViews.size(); i++) {
      View pageView = pdfViews.valueAt(i);
      if (pageView != null) {
        pageView.setVisibility(mode == FormMode.PDF ? View.VISIBLE : View.GONE);
      }
    }
  }

  /**
   * Returns null for a position that has no PDF page or whose page has been destroyed.
   */
  public NorranexPdfFormView getPdfView(int position) {
    return pdfViews.get(position);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    super.destroyItem(container, position, object);

    // Removing the entry means a rebuilt page at this position gets a new view instead of reusing
    // a recycled one.
    NorranexPdfFormView pdfPageView = pdfViews.get(position);
    if (pdfPageView != null) {
      pdfPageView.recycle();
      pdfViews.remove(position);
    }
  }

  @Override
  protected ViewGroup createPageLayout(Context ctx, NorranexPage page, int position) {
    ViewGroup pageView = super.createPageLayout(ctx, page, position);
    // Fixed-layout pages are returned unchanged; every other page is wrapped by the inherited
    // scrollable container.
    if (isFixedView(page.getControls())) {
      return pageView;
    }

    return createScrollableContainer(pageView, ctx);
  }

  @Override
  protected FormLayout createFormLayout(NorranexPage page, Context ctx, ViewGroup container,
      int position) {
    FormLayout formLayout = new FormLayout(ctx);
    // A null page yields an empty FormLayout with neither a form view nor a PDF view.
    if (page != null) {
      formLayout.setFormView(
          createPageLayout(ctx, page, position)
      );

      // Runs after the form view is set, so both views end up in the same FormLayout.
      addPdfPage(container, page, position, formLayout);

    }
    return formLayout;
  }

  private void addPdfPage(ViewGroup container, NorranexPage page, int position,
      FormLayout formLayout) {
    Config config = NorranexApplication.getConfig();
    // The control is looked up by the current form value's control id; any control that is not a
    // PdfForm leaves the page without a PDF view.
    Control control = config.getControlById(getFormValue().getControlId());
    if (control instanceof PdfForm) {
      PdfForm pdfForm = (PdfForm) control;
      String pdfTemplate = pdfForm.getPdfTemplate();
      if (StringUtils.isNotBlank(pdfTemplate)) {
        NorranexPdfFormView pdfPageView = new NorranexPdfFormView(container.getContext());
        CanvasSettings canvas = page.getCanvas();
        // Without a canvas the new view is neither stored nor attached. Canvas sizes are truncated
        // to int, so a width of 612.9 becomes 612.
        if (canvas != null) {
          pdfPageView.setWidth((int) canvas.getWidth());
          pdfPageView.setHeight((int) canvas.getHeight());
          // In PDF mode the new view keeps its default visibility.
          if (mode == FormMode.FORM) {
            pdfPageView.setVisibility(View.GONE);
          }
          // The view is stored and attached before loadPage, so getPdfView and switchMode can
          // reach it while the page is loading; the pager position is passed along with the
          // template.
          pdfViews.put(position, pdfPageView);
          formLayout.setPdfView(pdfPageView);
          pdfPageView.loadPage(pdfTemplate, position);
        }
      }
    }
  }

  public String getPageIcon(int position) {
    // Returns null for any page that is not an ExpandedNorranexPage.
    NorranexPage sPage = pages.get(position).getPage();
    if (sPage instanceof ExpandedNorranexPage) {
      ExpandedNorranexPage expandedPage = (ExpandedNorranexPage) sPage;
      return expandedPage.getIcon();
    }
    return null;
  }
}
