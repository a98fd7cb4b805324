/*
 * Sets per-item offsets in a RecyclerView from a fixed gap and a span count. The first and last
 * spanCount positions get a full offset on the outer side, and every other side gets a half. The
 * orientation of a LinearLayoutManager decides whether the offsets go top and bottom or left and
 * right.
 */
package com.solrafen.norranex.ui.itemDecorations;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the items of a list evenly: offset between two items and offset before the first and
 * after the last ones, along the list's orientation. With a span count above 1 the first and last
 * spanCount items count as first and last.
 */
public class BothSidesOfOffsetItemDecoration extends RecyclerView.ItemDecoration {

    private final int offset;
    private final int spanCount;

    public BothSidesOfOffsetItemDecoration(int offset, int spanCount) {
        this.offset = offset;
        // Clamped to at least 1, so a zero or negative span count still treats only the first and
        // last item as edges.
        this.spanCount = Math.max(1, spanCount);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position gets no offsets set here.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int itemCount = state.getItemCount();
        // Two neighbours give half the offset each, so the gap between them is one offset.
        int before = position < spanCount ? offset : offset / 2;
        // With offset 5 an inner item gets 2 before and 3 after, so two neighbours still add up to
        // 5 even for an odd offset.
        int after = position >= itemCount - spanCount ? offset : offset - offset / 2;

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // Any layout manager that is not a vertical LinearLayoutManager gets horizontal offsets.
        boolean vertical = layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.VERTICAL;
        if (vertical) {
            outRect.set(0, before, 0, after);
        } else {
            outRect.set(before, 0, after, 0);
        }
    }
}
