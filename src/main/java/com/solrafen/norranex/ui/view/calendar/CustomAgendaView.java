/*
 * Reports the day that comes into view as the user scrolls the agenda, with the scroll direction.
 * Scrolls caused by setSelectedDay are marked as external and are not reported until the list
 * returns to idle, so a programmatic selection does not echo back to the listener.
 */
package com.solrafen.norranex.ui.view.calendar;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.solrafen.norranex.calendar.AgendaView;

import java.util.Calendar;

public class CustomAgendaView extends AgendaView {

    public interface OnDayChangeListener {
        void onSelectedDayChange(Calendar calendar, boolean down);
    }

    private boolean isExternalScroll = false;

    /**
     * The no-argument Handler is bound to the looper of the thread that creates this view.
     */
    private Handler handler = new Handler();
    private OnDayChangeListener listener = null;

    public void setListener(OnDayChangeListener listener) {
        this.listener = listener;
    }

    public CustomAgendaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops any pending day-change callback so the listener is not called after detach.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        // Events with no vertical movement are ignored, including the call to super.
        if (dy == 0) {
            return;
        }
        super.onScrolled(dx, dy);
        if (!isExternalScroll) {
            dispatchOnDayChanged(dy);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // The flag is cleared only once the programmatic scroll settles, so the scroll events it
        // causes are skipped.
        if (isExternalScroll && state == SCROLL_STATE_IDLE) {
            isExternalScroll = false;
        }
    }

    private void dispatchOnDayChanged(int dy) {
        int position;
        final boolean down;
        // Scrolling up reports the first visible item and scrolling down reports the last, so the
        // day reported is the one entering the screen.
        if (dy < 0) {
            position = getLinearLayoutManager().findFirstVisibleItemPosition();
            down = false;
        } else {
            position = getLinearLayoutManager().findLastVisibleItemPosition();
            down = true;
        }
        final Calendar startTime = mAdapter.getAdapterItemGroup(position).getStartTime();
        // Earlier pending callbacks are removed, so only the latest day from a burst of scroll
        // events reaches the listener.
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> {
            if(listener != null) {
                listener.onSelectedDayChange(startTime, down);
            }
        });
    }

    @Override
    public void setSelectedDay(long timeInMillis) {
        isExternalScroll = true;
        super.setSelectedDay(timeInMillis);
    }

}
