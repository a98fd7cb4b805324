/*
 * Serves the pages of a form to a ViewPager, keeping each page in a PageInfo with its own
 * generated id. instantiateItem asks the subclass for a FormLayout, adds it to the container and
 * tags it with that id. isViewFromObject, getItemPosition and destroyItem all map views back to
 * pages through that tag rather than through positions. attachedViews runs parallel to pages:
 * addPageAll, addPage and removePage keep the two lists the same length, and createPageLayout
 * fills a page's slot with the SView children it built. createPageLayout and isFixedView both read
 * formValue, so setFormValue must be called before either runs.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.ui.view.LockableScrollView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.form.FormLayout;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseFormPageAdapter extends PagerAdapter {

    /**
     * Each entry's id becomes the tag of the page's layout, which is how views are matched back to
     * pages.
     */
    protected List<PageInfo> pages = new ArrayList<>();
    protected SViewFactory sViewFactory;
    protected SFormValue formValue;
    protected Listener listener;

    // views created for each page, indexed by page position
    private List<List<SView>> attachedViews = new ArrayList<>();

    public BaseFormPageAdapter(SViewFactory sViewFactory) {
        this.sViewFactory = sViewFactory;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Views are matched by equal tags, not by identity, and a view with a null tag never
        // matches.
        Object tag = view.getTag();
        if (tag != null && o instanceof View) {
            return tag.equals(((View) o).getTag());
        }
        return false;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.pages.get(position).getPage().getTitle();
    }

    @Override
    public int getItemPosition(Object object) {
        // Once a page's id is gone from pages, lookup gives -1 and POSITION_NONE is returned. For
        // example, after removePage the ViewPager then destroys that view. Views with no String
        // tag report POSITION_UNCHANGED.
        if (object instanceof View) {
            Object tag = ((View) object).getTag();
            if (tag instanceof String) {
                int position = getPositionById((String) tag);
                return (position == -1) ? POSITION_NONE : position;
            }
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The list at the page's current position is cleared, not removed, so later positions keep their slots.
        Object tag = ((View) object).getTag();
        // The current position comes from the tag id because addPage and removePage shift indices
        // after the view was created. For a removed page the lookup gives -1 and nothing is
        // cleared.
        int current = (tag instanceof String) ? getPositionById((String) tag) : -1;
        if (current >= 0 && attachedViews.size() > current) {
            attachedViews.get(current).clear();
        }
    }

    @Override
    public FormLayout instantiateItem(final ViewGroup container, final int position) {
        // This fires before the context check, so a listener can see a start with no matching
        // onPageCreated when null is returned.
        if (listener != null) {
            listener.onPageCreationStarted(this, position);
        }
        final Context context = container.getContext();
        if (context == null) {
            return null;
        }
        final NorranexPage page;
        final String pageId;
        final PageInfo pageInfo;
        // An out-of-range position leaves page and pageId null. createFormLayout then receives a
        // null page, and the layout's null tag never matches in isViewFromObject.
        if (!pages.isEmpty() && pages.size() > position) {
            pageInfo = pages.get(position);
        } else {
            pageInfo = null;
        }
        page = (pageInfo != null) ? pageInfo.getPage() : null;
        pageId = (pageInfo != null) ? pageInfo.getId() : null;

        FormLayout layout = createFormLayout(page, context, container, position);
        container.addView(layout);
        // The tag is what isViewFromObject, getItemPosition and destroyItem use to find this
        // layout's page.
        layout.setTag(pageId);


        if (listener != null) {
            listener.onPageCreated(this, position, layout);
        }

        return layout;
    }

    /**
     * Returns a new list of every page's views in page order. Pages that were destroyed contribute
     * nothing.
     */
    public List<SView> getAttachedViews() {
        final List<SView> all = new ArrayList<>();
        for (List<SView> page : attachedViews) {
            all.addAll(page);
        }
        return all;
    }

    /**
     * One empty attachedViews slot is appended per new page so both lists stay aligned. For
     * example, 3 existing pages plus 2 added gives oldSize 3 and newSize 5, and slots 3 and 4 are
     * created.
     */
    public void addPageAll(final List<NorranexPage> pages) {
        final int oldSize = this.pages.size();
        for (NorranexPage page : pages) {
            this.pages.add(new PageInfo(page));
        }
        final int newSize = this.pages.size();

        for (int i = oldSize; i < newSize; i++) {
            attachedViews.add(new ArrayList<SView>());
        }
        notifyDataSetChanged();
    }

    public void addPage(int position, NorranexPage page) {
        this.pages.add(position, new PageInfo(page));
        // The slot is inserted at the same index so later slots shift together with their pages.
        attachedViews.add(position, new ArrayList<SView>());
        notifyDataSetChanged();
    }

    public void removePage(NorranexPage page) {
        // A page not found by indexOf is ignored, and no change is notified.
        int index = indexOf(page);
        if (index >= 0) {
            this.pages.remove(index);
            attachedViews.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the index of the first PageInfo whose id equals id, or -1 when there is none.
     */
    private int getPositionById(String id) {
        final int pageCount = pages.size();
        for (int i = 0; i < pageCount; i++) {
            if (pages.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public NorranexPage getPage(int index) {
        return pages.get(index).getPage();
    }

    public String getId(int index) {
        return pages.get(index).getId();
    }

    /**
     * Matches by NorranexPage.equals and returns the first match or -1.
     */
    public int indexOf(NorranexPage page) {
        int pageCount = this.pages.size();
        for (int i = 0; i < pageCount; i++) {
            if (this.pages.get(i).getPage().equals(page)) {
                return i;
            }
        }
        return -1;
    }

    public List<NorranexPage> getAllPage() {
        List<NorranexPage> result = new ArrayList<>();
        for (PageInfo element : pages) {
            result.add(element.getPage());
        }
        return result;
    }

    protected abstract FormLayout createFormLayout(NorranexPage page, Context context, ViewGroup parent, int pageNumber);

    /**
     * Builds the page's controls through the application's layout builder, using the form value's
     * datasource item. Only direct children that are SView are recorded. The slot at pageNumber
     * must already exist, because List.set fails on an index past the end.
     */
    protected ViewGroup createPageLayout(Context context, final NorranexPage page, int pageNumber) {
        final List<Control> controls = page.getControls();
        final ViewGroup parentViewGroup = NorranexApplication.getInstance().getAppModule().getLayoutBuilder()
                .buildLayout(controls, context, formValue.getDatasourceItem(), false, sViewFactory, null);
        final int childCount = parentViewGroup.getChildCount();
        final List<SView> pageSViews = new ArrayList<>(childCount);

        for (int j = 0; j < childCount; j++) {
            final View childView = parentViewGroup.getChildAt(j);
            if (childView instanceof SView) {
                pageSViews.add((SView) childView);
            }
        }
        attachedViews.set(pageNumber, pageSViews);
        return parentViewGroup;
    }

    /**
     * An in-range index returns the page's live list. Any other index returns an immutable empty
     * list.
     */
    public List<SView> getViewsOnPage(int pageNum) {
        if (attachedViews.size() > pageNum) {
            return attachedViews.get(pageNum);
        } else {
            return Collections.emptyList();
        }
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue currentValue) {
        this.formValue = currentValue;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * fillViewport stretches short content to the scroll view's height. The child takes the full
     * width and its own height.
     */
    protected ViewGroup createScrollableContainer(ViewGroup layout, Context context) {
        LockableScrollView scrollView = new LockableScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.addView(layout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    boolean isFixedView(List<Control> controls) {
        // A page holding exactly one FULL_SCREEN control is fixed. Otherwise the form's control is
        // looked up by formValue's control id, and only a UniversalForm with a FIXED_VIEW frame
        // counts as fixed.
        boolean isFixed = controls.size() == 1 && controls.get(0).getControlType() == ControlType.FULL_SCREEN;
        if (!isFixed) {
            Control control = NorranexApplication.getConfig().getControlById(formValue.getControlId());
            if (control instanceof UniversalForm) {
                UniversalForm form = (UniversalForm) control;
                isFixed = form.getFrameType() == UniversalForm.FrameType.FIXED_VIEW;
            }
        }
        return isFixed;
    }

    /**
     * onPageCreationStarted comes before the layout is built, and onPageCreated comes after it has
     * been added and tagged.
     */
    public interface Listener {
        void onPageCreated(BaseFormPageAdapter adapter, int position, FormLayout layout);

        void onPageCreationStarted(BaseFormPageAdapter adapter, int position);
    }

    /**
     * Each instance takes a fresh id from Utils.guid, so adding the same NorranexPage twice gives
     * two distinct ids.
     */
    public static final class PageInfo {
        private final String id;
        private final NorranexPage page;

        public PageInfo(NorranexPage page) {
            this.id = Utils.guid();
            this.page = page;
        }

        public String getId() {
            return id;
        }

        public NorranexPage getPage() {
            return page;
        }
    }
}
