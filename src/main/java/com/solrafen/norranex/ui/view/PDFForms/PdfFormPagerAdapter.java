/*
 * Supplies a ViewPager with one PdfPageView per PDF page, each showing the same document URL at a
 * different page. instantiateItem builds a page on first request, hands it to the Listener, and
 * caches it by position. destroyItem only detaches the view, so a later instantiateItem reuses the
 * cached page and its already loaded web content.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.solrafen.norranex.config.controls.PdfFormDataMapping;

import java.util.Map;

import timber.log.Timber;

class PdfFormPagerAdapter extends PagerAdapter {

    /**
     * Called only when a page is first created, before its view is added to the pager container.
     */
    public interface Listener {
        void onPageCreated(PdfPageView pdfPageView);
    }

    private SparseArray<PdfPageView> viewsCache;
    private int pagesCount;
    private String pdfUrl;
    private final Map<String, String> values;
    private Map<String, PdfFormDataMapping> mapping;
    private Listener pageListener;

    public PdfFormPagerAdapter(String pdfUrl, int pagesCount, Listener pageListener, Map<String, PdfFormDataMapping> mapping, Map<String, String> values) {
        this.values = values;
        this.mapping = mapping;
        this.pagesCount = pagesCount;
        this.viewsCache = new SparseArray<>();
        this.pdfUrl = pdfUrl;
        this.pageListener = pageListener;
    }

    @Override
    public int getCount() {
        return pagesCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page View itself as the
        // item key.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        PdfPageView pdfPageView = viewsCache.get(position);
        if (pdfPageView == null) {
            // Pager positions are zero-based while page numbers are one-based, so position 0 loads
            // page 1.
            pdfPageView = new PdfPageView(container, pdfUrl, position + 1, mapping, values);
            pageListener.onPageCreated(pdfPageView);
        }
        View pageView = pdfPageView.getPageView();
        container.addView(pageView);
        viewsCache.put(position, pdfPageView);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The PdfPageView stays in viewsCache, so its WebView is kept and re-added when the
        // position comes back.
        container.removeView((View) object);
        Timber.d("Page destroyed: " + position);
    }

    public PdfPageView getPageView(int position) {
        // Returns null for a position that was never instantiated.
        return viewsCache != null ? viewsCache.get(position) : null;
    }
}
