/*
 * Vertical list of the controls grouped under a more tab, each row laid out by a provider built
 * from the app theme and separated by dividers. Tapping a row switches to the tab of the tapped
 * control's id through a new TabChanger. It holds no value: getValue returns null, and setValue
 * and the listener setter do nothing.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.MoreTabControl;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.adapters.MoreTabAdapter;
import com.solrafen.norranex.ui.applayouts.BottomDecorationLayoutProvider;
import com.solrafen.norranex.ui.listeners.TabChanger;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

public class SMoreTabView extends RecyclerView implements MoreTabAdapter.ItemListener, SView<SValue> {
    /**
     * Taken from the control at construction; setControlId can replace it.
     */
    private String controlId;

    public static SMoreTabView createView(Context context, MoreTabControl moreTabControl) {
        return new SMoreTabView(context, moreTabControl);
    }

    public SMoreTabView(Context context, MoreTabControl moreTabControl) {
        super(context);

        controlId = moreTabControl.getControlId();

        // Rows are styled from the app theme in the global config, read once when the view is
        // built.
        BottomDecorationLayoutProvider provider = new BottomDecorationLayoutProvider(NorranexApplication.getConfig().getAppTheme());
        MoreTabAdapter moreTabAdapter = new MoreTabAdapter(moreTabControl.getControls(), provider);
        moreTabAdapter.setItemListener(this);
        setAdapter(moreTabAdapter);
        setLayoutManager(new LinearLayoutManager(context));
        addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onItemClick(String controlId) {
        // The id is the tapped row's control id, not this view's own controlId.
        TabChanger tabChanger = new TabChanger();
        tabChanger.changeTab(controlId, null);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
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
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public void setValue(SValue value) {

    }
}
