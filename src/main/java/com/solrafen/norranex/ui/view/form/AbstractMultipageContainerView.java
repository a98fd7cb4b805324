/*
 * Form container whose children live on pages of a ViewPager. init builds a view factory and lets
 * the subclass create the pager. Each bindContent builds a fresh page adapter from the factory and
 * the value and installs it. The adapter calls back onPageCreated for each page, which forwards
 * that page's views to the base wiring. The visible views are whatever the adapter currently has
 * attached. The saved state is the current page index, and onDestroyView tears the pager and
 * adapter down.
 */
package com.solrafen.norranex.ui.view.form;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.solrafen.norranex.config.controls.ContainerControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.adapters.BaseFormPageAdapter;
import com.solrafen.norranex.ui.view.MultiTab.ColoredFormPageAdapter;
import com.solrafen.norranex.ui.view.SButtonListener;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMultipageContainerView<C extends ContainerControl, VALUE extends SFormValue> extends AbstractContainerView<C, VALUE> implements ViewPager.OnPageChangeListener, BaseFormPageAdapter.Listener {
    private ViewPager viewPager;
    private ColoredFormPageAdapter pagerAdapter;
    private SViewFactory sViewFactory;

    public AbstractMultipageContainerView(Context context) {
        super(context);
    }

    @Override
    public void init(C control, double scale) {
        // super.init runs first so getControl and getScale already return the new values when
        // createViewPager is called.
        super.init(control, scale);
        NewNorranexRequestor requestor = NewNorranexRequestor.getSharedInstance();
        sViewFactory = new SViewFactory(super.getContext(), requestor);
        viewPager = createViewPager();
    }

    @Override
    List<SView> getVisibleViews() {
        // This is valid only after bindContent has created the adapter. Before that, and after
        // onDestroyView, pagerAdapter is null.
        return pagerAdapter.getAttachedViews();
    }

    @Override
    public SView getVisibleViewById(final String controlId) {
        List<SView> allVisibleViews = getVisibleViews();
        if (allVisibleViews.isEmpty()) {
            return null;
        }

        // Returns the first attached view whose id matches, or null.
        return Iterables.tryFind(allVisibleViews, new Predicate<SView>() {
            @Override
            public boolean apply(SView input) {
                return controlId.equals(input.getControlId());
            }
        }).orNull();
    }

    @Override
    List<Control> getAllVisibleControls() {
        // Collects the controls of every page in page order, including pages that are not
        // currently attached.
        List<Control> controls = new ArrayList<>();
        for (NorranexPage page : pagerAdapter.getAllPage()) {
            controls.addAll(page.getControls());
        }
        return controls;
    }

    /**
     * Changes only the enabled flag of the stored values, looked up in the root parent value for
     * each control on the page. Nothing happens when there is no value or no root.
     */
    public void enableValueOnPage(NorranexPage norranexPage, boolean isEnabled) {
        VALUE formValue = getValue();

        if (formValue == null) {
            return;
        }
        SFormValue root = formValue.getParentValue();
        if (root == null) {
            return;
        }
        for (Control control : norranexPage.getControls()) {
            SValue v = root.getValueByControlId(control.getControlId());
            if (v != null) {
                v.setEnabled(isEnabled);
            }
        }
    }

    @Override
    public void bindContent(VALUE newValue) {
        // Every bind replaces the previous adapter, so views are rebuilt from the new value.
        pagerAdapter = createPageAdapter(sViewFactory, newValue);

        getViewPager().setAdapter(pagerAdapter);
    }


    public abstract ColoredFormPageAdapter createPageAdapter(SViewFactory sViewFactory, VALUE value);


    @Override
    public void onPageCreationStarted(BaseFormPageAdapter adapter, int position) {
    }

    @Override
    public void onPageCreated(BaseFormPageAdapter adapter, int position, FormLayout view) {
        // The base wiring receives only the created page's views together with all currently
        // attached views.
        List<SView> allVisibleViews = adapter.getAttachedViews();
        List<SView> viewsOnPage = adapter.getViewsOnPage(position);

        onPageCreated(allVisibleViews, viewsOnPage);
    }

    @Override
    public void onDestroyView() {
        // Lifecycle listeners on attached views are notified first. The adapter and pager are then
        // cleared, so the view needs init and bindContent again before further use.
        if (pagerAdapter != null) {
            List<SView> visibleViews = pagerAdapter.getAttachedViews();
            for(SView v : visibleViews) {
                if (v instanceof ViewLifecycleListener) {
                    ((ViewLifecycleListener)v).onDestroyView();
                }
            }
        }
        if (pagerAdapter != null) {
            pagerAdapter.setListener(null);
            pagerAdapter.setFormValue(null);
            pagerAdapter = null;
        }
        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager = null;
        }
        sViewFactory = null;
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        super.setSButtonClickListener(sButtonClickListener);
    }

    protected abstract ViewPager createViewPager();

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public ColoredFormPageAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    @Override
    public Serializable getState() {
        MultipageContainerState state = new MultipageContainerState();
        // Only the current page index is saved.
        state.currentPagePosition = getViewPager().getCurrentItem();
        return state;
    }

    @Override
    public void loadState(Serializable stateData) {
        // State of any other type is ignored, and the pager stays on its current page.
        if (stateData instanceof MultipageContainerState) {
            MultipageContainerState state = (MultipageContainerState) stateData;
            getViewPager().setCurrentItem(state.currentPagePosition);
        }
    }

    /**
     * The page index is the only serialized field of this state.
     */
    public static class MultipageContainerState extends ContainerState {
        private static final long serialVersionUID = 3532804091116788077L;
        int currentPagePosition;
    }
}
