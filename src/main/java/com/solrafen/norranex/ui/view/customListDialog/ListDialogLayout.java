/*
 * A RelativeLayout that sets its own height to the sum of its children's heights.
 */
package com.solrafen.norranex.ui.view.customListDialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ListDialogLayout extends RelativeLayout {
	
	public ListDialogLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// Children are measured first, but the sum below reads getHeight, which is the size from
		// the last layout pass, not the fresh measurement.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		int height = 0;
		for(int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			height += v.getHeight();
		}
		// On the first pass every child height is 0, so the incoming spec is kept. Later, children
		// of 120 and 80 px force an EXACTLY spec of 200 px and also write 200 into the layout
		// params.
		if (height != 0) {
			getLayoutParams().height = height;
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
