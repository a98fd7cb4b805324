/*
 * Shared animation helpers for the tab views, each running for 150 ms.
 */
package com.solrafen.norranex.ui.applayouts.BottomNavigationBar;

import android.animation.ValueAnimator;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

class Utils {
    /* animate icon moving up */
    public static void moveUpView(View imageView, int paddingTop) {
        // A negative translation moves the view up, so 0 puts it back in place; alpha is also
        // forced to fully opaque.
        imageView.animate()
                .translationY(-paddingTop)
                .setDuration(150)
                .alpha(1)
                .start();
    }

    public static void changeTextSize(final TextView labelView, float from, float to) {
        // Values are pixels, hence COMPLEX_UNIT_PX below; the animation always starts at from,
        // whatever the label's current size.
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(150);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float value = (Float) valueAnimator.getAnimatedValue();
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
            }
        });
        animator.start();
    }
}
