/*
 * Implementations get the config on each call and return the control to use, which may be
 * themselves after a one-time build.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;

/**
 * A control the config builds on demand: Config.getControlById asks it for the control on every
 * lookup of its id.
 */
public interface DynamicControl {

    Control getControl(Config config);
}
