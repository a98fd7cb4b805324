/*
 * Lets views reach the hosting screen's scaling through their Context. NorranexViewComparatorDesc,
 * for example, checks whether a view's context implements this before converting design frames to
 * pixels.
 */
package com.solrafen.norranex.ui;

import com.solrafen.norranex.config.controls.NorranexFrame;

/**
 * The screen that hosts the config's controls: it scales the config's design sizes (frames, fonts)
 * to the device.
 */
public interface NorranexContext {

    NorranexResources getNorranexResources();

    boolean isOrientationChanged();

    float getFontSize(float fontSize);

    NorranexFrame getNorranexFrame(NorranexFrame norranexFrame);
}
