/*
 * Fixes the presenter type to LabelPresenter, so every label view takes its text, font, color,
 * alignment and height settings from that presenter. isAutoHeight is the one value the presenter
 * can read back from the view.
 */
package com.solrafen.norranex.ui.mvpView;

import android.graphics.Typeface;

import com.solrafen.norranex.ui.mvpPresenters.LabelPresenter;

/**
 * What a label presenter sets on its view.
 */
public interface SimpleLabelViewContract extends BaseViewContract<LabelPresenter> {
    void setGravity(int gravity);

    void setTextColor(int color);

    void setTypeface(Typeface typeface);

    void setCustomTextSize(float textSize);

    void setCustomMinHeight(int minHeight);

    void setAutoHeight(boolean enable);

    boolean isAutoHeight();

    void setTransformationText(boolean enable);

    void setTextValue(CharSequence value);
}
