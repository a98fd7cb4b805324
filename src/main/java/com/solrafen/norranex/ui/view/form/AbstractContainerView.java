/*
 * Base for form containers that hold a control, its form value and a set of child views supplied
 * by subclasses through getVisibleViews. setValue stores the value and hands it to bindContent.
 * Once a page of children exists, onPageCreated copies each child's value, visibility and enabled
 * flag from the parent of the form value and passes on the container's listeners. It then marks
 * the page as created and runs any work queued before that point. Value, enable and visibility
 * notifications are routed to the matching visible child, and activity results go to the first
 * child that consumes them.
 */
package com.solrafen.norranex.ui.view.form;

import android.content.Context;
import android.widget.FrameLayout;

import com.solrafen.norranex.config.controls.ContainerControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.interfaces.HasInputHistory;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.view.DSCalculatedFieldView;
import com.solrafen.norranex.ui.view.MultiTab.MultiTabView;
import com.solrafen.norranex.ui.view.RadioInputManager;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SButtonListener;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.SClickable;
import com.solrafen.norranex.ui.view.SSearchable;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.norranex.utils.InputHistoryManager;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractContainerView<C extends ContainerControl, VALUE extends SFormValue> extends FrameLayout implements SView<VALUE>, ContainerView {
    private C control;
    private double scale;
    private SButtonListener sButtonClickListener;
    private SViewListener sViewListener;
    private UserInputListener userInputListener;
    private String controlId;
    private VALUE formValue = null;
    /**
     * False after init. It becomes true at the end of onPageCreated and nothing here sets it back,
     * so refresh and onActivityResult act only after the first page exists.
     */
    private boolean pageCreated;
    /**
     * Holds work deferred until a page exists. The list is drained and emptied at the end of
     * onPageCreated.
     */
    private List<Runnable> afterPageCreatedTasks = new ArrayList<>();
    private SBaseListView.SearchListener searchListener;

    public AbstractContainerView(Context context) {
        super(context);
    }

    /**
     * Must run before the view is used. controlId is copied from the control here, but
     * setControlId can later replace it independently of the control.
     */
    public void init(C control, double scale) {
        this.control = control;
        this.controlId = control.getControlId();
        this.scale = scale;
        this.pageCreated = false;
    }

    public C getControl() {
        return control;
    }

    public double getScale() {
        return scale;
    }

    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.sButtonClickListener = sButtonClickListener;
    }

    protected SButtonListener getButtonClickListener() {
        return sButtonClickListener;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }

    @Override
    public void refresh() {
        // Before the first page is created, a refresh does nothing at all.
        if (pageCreated) refreshViews();
    }
    
    private void refreshViews() {
        refreshViews(getVisibleViews());
    }

    /**
     * Only children that implement Refreshable are refreshed, and other views in the list are
     * skipped.
     */
    public void refreshViews(List<SView> viewsFor) {
        for (SView v : viewsFor) {
            if (v instanceof Refreshable) {
                refreshView((Refreshable)v);
            }
        }
    }

    private void refreshView(Refreshable v) {
        if (v instanceof DSCalculatedFieldView) {
            // calculated fields are not refreshed here
        } else {
            v.refresh();
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public VALUE getValue() {
        return formValue;
    }

    /**
     * The value is stored before bindContent runs, because onPageCreated later reads formValue and
     * its parent when the pages built from it appear.
     */
    public void setValue(VALUE newValue) {
        formValue = newValue;

        bindContent(newValue);
    }

    @Override
    public void notifyValueChanged(SValue value) {
        // A null value is ignored.
        if (value == null) return;
        SView v = getVisibleViewById(value.getControlId());
        // When no visible child has the id, a MultiTabView passes the change up to its own
        // sViewListener. Any other container drops it at the next check.
        if (v == null && this instanceof MultiTabView) {
            sViewListener.onValueChanged(value);
            return;
        }
        if (v == null) {
            return;
        }
		// Refreshable children re-read their own data rather than take the passed value.
		if (v instanceof Refreshable){
			((Refreshable) v).refresh();
		}
		else{
        	v.setValue(value);
		}
    }

    @Override
    public void notifyEnableChanged(String controlId, boolean isEnabled) {
        // A null id, or an id with no visible child, changes nothing.
        if (controlId == null) {
            return;
        }
        SView view = getVisibleViewById(controlId);
        if (view != null) {
            view.setViewEnabled(isEnabled);
        }
    }
    
    @Override
    public void notifyVisibleChanged(String controlId, boolean visible) {
        // Only the first visible view whose id matches is changed, and the scan stops there.
        List<SView> allVisibleViews = getVisibleViews();
        for (SView view : allVisibleViews) {
            if (controlId.equals(view.getControlId())) {
                view.setVisible(visible);
                return;
            }
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener; 
    }

    @Override
    public boolean isViewEnabled() {
        return this.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnable) {
        this.setEnabled(isEnable);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    /**
     * The default has no menu items, so subclasses that need items must override this.
     */
    public List<CustomMenuItem> getCustomMenuItem() {
        return Collections.emptyList();
    }

    /**
     * Wires the views of a newly created page. formValue and its parent must already be set,
     * because both are dereferenced for each view. Values are looked up in the parent value, not
     * in formValue itself.
     */
    protected void onPageCreated(List<SView> allVisibleViews, List<SView> viewsOnPage) {
        // The refresh happens before the values below are assigned.
        refreshViews(viewsOnPage);

        for (SView sView : viewsOnPage) {
            String controlId = sView.getControlId();
            Control control = this.control.getControlByControlId(controlId);
            SValue value = formValue.getParentValue().getValueByControlId(controlId);    
            // A stored value supplies the view's visibility and enabled flag and is re-parented to
            // the root. When no value is found, the view still receives null through setValue.
            if (value != null) {
                sView.setVisible(value.isVisible());
                sView.setViewEnabled(value.isEnabled());
                value.setParentValue(formValue.getParentValue());
            }
            sView.setValue(value);
            
            if (sView instanceof SClickable) {
                ((SClickable) sView).setSButtonClickListener(sButtonClickListener);
            }
            
            // The history flag is set whenever the view supports history and the control is a
            // FormInput. Stored history is attached only when saving is switched on.
            if (sView instanceof HasInputHistory && control instanceof FormInput) {
                final HasInputHistory v = (HasInputHistory) sView;
                FormInput fi = (FormInput) control;
                v.setHistoryEnabled(fi.isSaveInputHistory());
                if (fi.isSaveInputHistory()) {
                    InputHistoryManager.setInputHistory(control.getControlId(), v);
                }
            }
            
            sView.setSViewListener(sViewListener);
            if (sView instanceof SSearchable) {
                ((SSearchable) sView).setSearchListener(getSearchListener());
            }
            if (sView instanceof SCanBeChanged) {
                ((SCanBeChanged) sView).setUserInputListener(userInputListener);
            }
        }
        // The flag is set before the queued tasks run, so tasks see a created page. Removing each
        // task after it runs means it runs only once, even if later pages are created.
        pageCreated = true;
        Iterator<Runnable> iterator = afterPageCreatedTasks.iterator();
        while (iterator.hasNext()) {
            iterator.next().run();
            iterator.remove();
        }
    }

    /**
     * Marker base type for the serializable saved state of subclasses.
     */
    public abstract static class ContainerState implements Serializable {
    }

    public abstract void bindContent(VALUE childValue);

    abstract List<Control> getAllVisibleControls();

    abstract List<SView> getVisibleViews();

    public abstract SView getVisibleViewById(String controlId);

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // A result that arrives before any page exists is queued and reported as not consumed. It
        // is delivered to the visible views once onPageCreated runs, and the outcome of that later
        // delivery is discarded.
        if (pageCreated) {
            return onActivityResult(bundle, getVisibleViews());
        } else {
            ActivityResultsTask task = new ActivityResultsTask(bundle);
            afterPageCreatedTasks.add(task);
            return false;
        }
    }

    /**
     * Returns true at the first child that consumes the result and stops there. It returns false
     * when no child consumes it or the list is empty.
     */
    private boolean onActivityResult(SBundle bundle, List<SView> visibleViews) {
        boolean consumedResult = false;
        for (SView v : visibleViews) {
            if (v instanceof WaitActivityResult) {
                consumedResult = ((WaitActivityResult) v).onActivityResult(bundle);
                if (consumedResult) {
                    break;
                }
            }
        }
        return consumedResult;
    }

    private final class ActivityResultsTask implements Runnable {
        private final SBundle bundle;

        public ActivityResultsTask(SBundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public void run() {
            List<SView> visibleViews = getVisibleViews();
            onActivityResult(bundle, visibleViews);
        }
    }

    @Override
    public void updateRadioInputValue(String groupId, String controlId, boolean isChecked) {
        // Tries the container's own value first. If the manager reports no success, it retries
        // against the parent value when there is one.
        List<SView> visibleViews = getVisibleViews();
        boolean ok = RadioInputManager.updateRadioInputValue(formValue, visibleViews, groupId, controlId, isChecked);
        if (!ok) {
            SFormValue parentValue = formValue.getParentValue();
            if (parentValue != null) {
                RadioInputManager.updateRadioInputValue(parentValue, visibleViews, groupId, controlId, isChecked);
            }
        }
    }
    
    @Override
    public void setSearchListener(SBaseListView.SearchListener searchListener) {
        this.searchListener = searchListener;
    }
    
    public SBaseListView.SearchListener getSearchListener() {
        return searchListener;
    }
}
