/*
 * Shows a control's instructions, or its error message, in a single-line text view that ellipsizes
 * at the end. Margin, font size, texts and colors all come from the Instructions config. showError
 * and hideError switch the same view between the error text and color and the instructions text
 * and color.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.norranex.config.controls.Instructions;
import com.solrafen.norranex.ui.NorranexContext;

public class TextViewInstructionsPresenter implements InstructionsPresenter {

    private TextView textView;
    private Instructions instructions;

    public TextViewInstructionsPresenter(Context context, Instructions instructions) {
        this.instructions = instructions;
        textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = instructions.getMargin();
        textView.setLayoutParams(layoutParams);
        textView.setLines(1);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // The font size is resolved in pixels and truncated to int before it is applied. The
        // context must be a NorranexContext.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (((NorranexContext) context).getNorranexResources().getFontSize(instructions.getFontSize())));
    }

    @Override
    public View getView() {
        return textView;
    }

    @Override
    public void showError() {
        // With no error message configured, the instructions text is shown, but in the error
        // color.
        String errorMessage = instructions.getErrorMessage() != null ?
                instructions.getErrorMessage() : instructions.getInstructionsMessage();
        setTextAndColor(errorMessage, instructions.getErrorMessageFontColor());
    }

    @Override
    public void hideError() {
        showInstructions();
    }

    /**
     * A null text hides the view with INVISIBLE, not GONE, so it still keeps its space in the
     * layout. In that case the old text and color stay set.
     */
    private void setTextAndColor(String text, int textColor) {
        if (text != null) {
            textView.setText(text);
            textView.setTextColor(textColor);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.INVISIBLE);
        }
    }

    private void showInstructions() {
        setTextAndColor(instructions.getInstructionsMessage(),
                instructions.getInstructionsFontColor());
    }
}
