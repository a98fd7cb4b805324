/*
 * Turns a list of controls into one container view, built through a view factory and announced
 * view by view.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.view.ViewGroup;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.database.DatasourceItem;

import java.util.List;

/**
 * Builds the layout of a page (or a list cell) from its controls, one view per control, made by the
 * given factory.
 */
public interface LayoutBuilder {

    /**
     * Returns the container that holds the views; createdListener hears of each control's view as
     * the factory makes it.
     */
    ViewGroup buildLayout(List<Control> controls, Context context, DatasourceItem dataHolder, boolean expandByKeyboardShow,
                          SViewFactory viewFactory, ViewCreatedListener createdListener);

    /**
     * Told of each control view as it is created.
     */
    interface ViewCreatedListener {
        void onViewCreated(SView view);
    }
}
