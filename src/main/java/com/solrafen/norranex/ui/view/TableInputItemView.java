/*
 * Builds one table input row with edit and remove icons, 48dp tall by default, with its measured
 * height capped by the app's scale. Enabling or disabling the row updates both icons together.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.utils.ViewUtils;

public class TableInputItemView extends LinearLayout {

    private final ImageView deleteButton;
    private final ImageView editButton;

    public TableInputItemView(Context context) {
        super(context);
        setPadding(2, 1, 2, 1);
        setOrientation(LinearLayout.HORIZONTAL);
        // The row asks for full width and a fixed 48dp height. This height is the one onMeasure
        // reads and scales.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(context, 48)));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.table_input_item_layout, this, true);
        deleteButton = findViewById(R.id.btn_remove);
        editButton = findViewById(R.id.btn_edit);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double scale = ((NorranexContext) getContext()).getNorranexResources().getScale();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Height is capped at the layout height times the app's scale factor. For example, 96 px
        // at scale 1.5 allows up to 144 px. The context must be a NorranexContext.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (layoutParams.height * scale), MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on an actual change. The edit button is disabled outright, but the delete
        // button is only made non-clickable. Both drawables drop from alpha 255 to 70 when
        // disabled.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            editButton.setEnabled(enabled);
            editButton.getDrawable().setAlpha(enabled ? 255 : 70);
            deleteButton.setClickable(enabled);
            deleteButton.getDrawable().setAlpha(enabled ? 255 : 70);
        }
    }

    public ImageView getDeleteButton() {
        return deleteButton;
    }

    public ImageView getEditButton() {
        return editButton;
    }
}
