/*
 * A button-based control whose only set state is its id; every config lookup returns it as is,
 * with nothing built lazily.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexButton;

/**
 * The full-screen control that shows one item of an RSS reader; it carries only its id and type.
 */
public class RSSItemControl extends NorranexButton implements DynamicControl {

    public RSSItemControl(String controlId) {
        setControlId(controlId);
    }

    @Override
    public Control getControl(Config config) {
        return this;
    }
}
