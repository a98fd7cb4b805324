/*
 * Gathers values from the views that are LazyView instances into a form value, then runs a
 * callback once they have all answered. Each lazy view is asked with getLazyValue; its answer adds
 * the value, if any, and removes that view from a shared pending list. The answer that empties the
 * list runs the callback, and with no lazy views the callback runs at once.
 */
package com.solrafen.norranex.utils;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.solrafen.norranex.interfaces.LazyView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LazyViewsProcessor {
    public static void process(List<SView> views, final SFormValue formValue, final Runnable processCallback) {
        if (processCallback == null) {
            throw new IllegalArgumentException("ProcessCallback can not be null");
        }

        // Collections2.filter returns a live view of views, so it is copied into a list that can
        // shrink as answers arrive.
        final Collection<SView> pendedViews = Collections2.filter(views, new Predicate<SView>() {
                    @Override
                    public boolean apply(SView sView) {
                        return sView instanceof LazyView;
                    }
                });

        if (pendedViews.isEmpty()) {
            // easy case: nothing to wait for
            processCallback.run();
        }

        final List<LazyView> pendedValueRequests = new ArrayList<>();
        for (SView v : pendedViews) {
            pendedValueRequests.add(((LazyView) v));
        }

        for (final SView pendedView : pendedViews) {
            ((LazyView) pendedView).getLazyValue(new LazyView.LazyValueCallback() {
                // Holds the view weakly; if it has been collected, its entry is not removed and
                // the list never empties.
                private WeakReference<LazyView> viewReference = new WeakReference<LazyView>((LazyView) pendedView);

                @Override
                public void onValueReceived(SValue value) {
                    // A null value adds nothing but still counts as an answer for that view.
                    if (value != null) {
                        formValue.addControlValue(value);
                    }

                    // Answers may come from several threads, so removal from the shared list is
                    // locked.
                    synchronized (pendedValueRequests) {
                        if (viewReference.get() != null) {
                            pendedValueRequests.remove(viewReference.get());
                        }
                    }

                    if (pendedValueRequests.isEmpty()) {
                        if (processCallback != null) {
                            processCallback.run();
                        }
                    }
                }
            });
        }
    }
}
