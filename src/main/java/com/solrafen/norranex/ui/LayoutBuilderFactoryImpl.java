/*
 * Returns a new ExpandableAbsoluteLayoutBuilder on every call, so no two pages share a builder.
 */
package com.solrafen.norranex.ui;

import com.solrafen.norranex.ui.view.LayoutBuilder;

/**
 * Makes the builder that lays a page's controls out at their design frames.
 */
public class LayoutBuilderFactoryImpl {

    public LayoutBuilder create() {
        return new ExpandableAbsoluteLayoutBuilder();
    }
}
