/*
 * Extends the horizontal gallery for a split-screen layout. In center mode each item is padded so
 * that it sits in the middle of the list, and every snap reports the snapped position to a
 * SelectItemListener. In left mode it behaves like the plain gallery, using the same smooth
 * scroller. setItemWidth must be called before init. The center-mode LayoutManager calls
 * notifyInvalidated back on this view after items are removed or updated, so that it can realign.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrafen.norranex.ui.NorranexContext;

class SGallerySplitScreenSubView extends SGalleryHorizontalSubView implements InvalidateItemsListener {

    private SelectItemListener selectItemListener;

    /**
     * Unscaled item width; -1 means unset, which init rejects.
     */
    private int itemWidth = -1;

    public SGallerySplitScreenSubView(Context context, boolean fireShowOnScroll, SelectItemListener selectItemListener) {
        super(context);
        this.selectItemListener = selectItemListener;
        // fireShowOnScroll selects center alignment, the only mode in which item selection is
        // reported.
        this.alignment = fireShowOnScroll ? Alignment.ALIGN_CENTER : Alignment.ALIGN_LEFT;
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        // The center-mode manager copies itemWidth when it is created, so a later setItemWidth
        // does not reach an existing manager.
        return Alignment.ALIGN_CENTER.equals(alignment) ?
                new LayoutManager(getContext(), itemWidth, this) :
                new SmoothScrollLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public void init() {
        if (itemWidth < 0) {
            throw new IllegalStateException("Item width is not specified.");
        }
        super.init();
    }

    @Override
    public void notifyInvalidated() {
        // Deferred with post so that alignment runs after the current item-change callback returns
        // rather than during it.
        post(new Runnable() {
            @Override
            public void run() {
                alignElements();
            }
        });

    }


    protected class LayoutManager extends SmoothScrollLayoutManager {

        private InvalidateItemsListener listener;
        private int itemWidth;

        public LayoutManager(Context context, int itemWidth, InvalidateItemsListener listener) {
            super(context, LinearLayoutManager.HORIZONTAL, false);
            this.itemWidth = itemWidth;
            this.listener = listener;
        }

        @Override
        public int getPaddingLeft() {
            double scale = ((NorranexContext) getContext()).getNorranexResources().getScale();
            // Padding that centres one item: with width 1080, itemWidth 300 and scale 2 it is 540
            // - 300 = 240, so a target snapped to the start edge spans 240 to 840.
            return (int) Math.round(getWidth() / 2.0 - itemWidth * scale / 2);
        }

        @Override
        public int getPaddingRight() {
            // Equal padding on the right lets the last item also reach the centre.
            return getPaddingLeft();
        }

        @Override
        public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsRemoved(recyclerView, positionStart, itemCount);
            // Removed or updated items can shift which item is centred, so the owner realigns.
            listener.notifyInvalidated();
        }

        @Override
        public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
            super.onItemsUpdated(recyclerView, positionStart, itemCount);
            listener.notifyInvalidated();
        }
    }


    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    @Override
    protected void onScrollToPositionFinished(int position) {
        super.onScrollToPositionFinished(position);
        // Snaps in left mode are not reported as selections.
        if (selectItemListener != null && Alignment.ALIGN_CENTER.equals(alignment)) {
            selectItemListener.itemSelected(position);
        }
    }

    public interface SelectItemListener {
        void itemSelected(int position);
    }
}
