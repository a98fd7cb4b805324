/*
 * A CoordinatorLayout behavior that makes its child depend on sibling AppBarLayout and
 * BottomNavigationBar views and fits the child into the space they leave. onMeasureChild shrinks a
 * match_parent or wrap_content child by both bars' measured heights once at least one bar has been
 * laid out. onLayoutChild positions the child inside a rectangle whose top is the app bar's bottom
 * and applies the child's gravity. With neither bar present, the parent's default measuring and
 * layout are used.
 */
package com.solrafen.norranex.ui.applayouts;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.solrafen.norranex.ui.applayouts.BottomNavigationBar.BottomNavigationBar;

import java.util.List;

/**
 * Places the child below the AppBarLayout and sizes it to leave room for the BottomNavigationBar.
 */
public class OffsetBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * Scratch rectangles reused by each onLayoutChild call instead of allocating new ones during
     * layout.
     */
    private final Rect tempRect1 = new Rect();

    private final Rect tempRect2 = new Rect();

    public OffsetBehavior() {
        super();
    }

    public OffsetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Declaring these dependencies makes CoordinatorLayout measure and lay out the bars before
        // this child, so their heights and bottoms are current when the child is handled.
        return dependency instanceof AppBarLayout || dependency instanceof BottomNavigationBar;
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec,
                                  int heightUsed) {
        final int childLpHeight = child.getLayoutParams().height;
        // A child with a fixed height falls through to return false, which lets CoordinatorLayout
        // measure it normally.
        if (childLpHeight == ViewGroup.LayoutParams.MATCH_PARENT ||
                childLpHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // If the menu's height is set to match_parent/wrap_content then measure it
            // with the maximum visible height

            final List<View> dependencies = parent.getDependencies(child);
            final View appBarLayout = findFirstDependency(dependencies, AppBarLayout.class);
            final View bottomNavigationBar = findFirstDependency(dependencies, BottomNavigationBar.class);
            if (appBarLayout != null || bottomNavigationBar != null) {
                // First respect fitSystemWindow so that our desired height is correct
                boolean fitsSystemWindows = false;
                if (appBarLayout != null && ViewCompat.getFitsSystemWindows(appBarLayout)) {
                    fitsSystemWindows = true;
                }
                if (bottomNavigationBar != null && ViewCompat.getFitsSystemWindows(bottomNavigationBar)) {
                    fitsSystemWindows = true;
                }

                // If either bar fits system windows, the child is switched to fit them too. When
                // that takes effect, a layout is requested and true is returned, skipping this
                // pass; the next pass measures the child with the insets applied.
                if (fitsSystemWindows && !ViewCompat.getFitsSystemWindows(child)) {
                    ViewCompat.setFitsSystemWindows(child, true);
                    if (ViewCompat.getFitsSystemWindows(child)) {
                        // After we set fitsSystemWindow, we need to re-measure ourselves
                        child.requestLayout();
                        return true;
                    }
                }

                // Until at least one bar has been laid out, its height cannot be relied on, so
                // false is returned and the parent measures the child normally.
                if ((appBarLayout != null && ViewCompat.isLaidOut(appBarLayout))
                        || (bottomNavigationBar != null && ViewCompat.isLaidOut(bottomNavigationBar))) {
                    final int availableHeight;
                    final int appBarHeight;
                    final int heightMode;
                    final int availableHeightPx = View.MeasureSpec.getSize(parentHeightMeasureSpec);
                    // A spec size of 0, as an UNSPECIFIED spec usually carries, falls back to the
                    // parent's current height.
                    if (availableHeightPx == 0) {
                        // If the measure spec doesn't specify a size, use the current height
                        availableHeight = parent.getHeight();
                    } else {
                        availableHeight = availableHeightPx;
                    }


                    appBarHeight  = (appBarLayout == null) ? 0 : appBarLayout.getMeasuredHeight();
                    if (childLpHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
                        // If the menu is set to match parent, we'll set the height to the size of
                        // the window
                        heightMode = View.MeasureSpec.EXACTLY;
                    } else {
                        // The menu was set to wrap content so we'll measure it with AT_MOST
                        heightMode = View.MeasureSpec.AT_MOST;
                    }

                    final int bottomBarHeight = (bottomNavigationBar == null) ? 0 : bottomNavigationBar.getMeasuredHeight();
                    // Example: an available height of 1920 with a 168 px app bar and a 147 px
                    // bottom bar gives a height of 1605. That height is exact for match_parent and
                    // an upper bound for wrap_content.
                    parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed,
                            View.MeasureSpec.makeMeasureSpec(availableHeight - appBarHeight - bottomBarHeight, heightMode), heightUsed);
                    return true;
                }

            }
        }
        return false;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        final List<View> dependencies = parent.getDependencies(child);
        final View appBarLayout = findFirstDependency(dependencies, AppBarLayout.class);
        final View bottomNavigationBar = findFirstDependency(dependencies, BottomNavigationBar.class);


        if (appBarLayout != null || bottomNavigationBar != null) {
            final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            final Rect available = tempRect1;
            // Left and right are the parent's padding plus the child's margins. The top is the app
            // bar's bottom plus the top margin, or just the top margin when there is no app bar.
            available.set(
                    parent.getPaddingLeft() + lp.leftMargin, (appBarLayout == null ? 0 : appBarLayout.getBottom()) + lp.topMargin,
                    parent.getWidth() - parent.getPaddingRight() - lp.rightMargin,
                    parent.getHeight() + (bottomNavigationBar == null ? 0 : (bottomNavigationBar.getBottom() - bottomNavigationBar.getTop())) - parent.getPaddingBottom() - lp.bottomMargin
            );

            final Rect out = tempRect2;
            // GravityCompat resolves START and END against layoutDirection; a child with no
            // gravity is placed at top-start through resolveGravity.
            GravityCompat.apply(resolveGravity(lp.gravity), child.getMeasuredWidth(),
                    child.getMeasuredHeight(), available, out, layoutDirection);


            child.layout(out.left, out.top, out.right, out.bottom);

        } else {
            parent.onLayoutChild(child, layoutDirection);
        }
        return true;
    }

    /**
     * Returns the first view that is an instance of clazz, subclasses included, or null if none
     * matches.
     */
    View findFirstDependency(List<View> views, Class clazz) {
        for (int i = 0, z = views.size(); i < z; i++) {
            final View view = views.get(i);
            if (clazz.isInstance(view)) {
                return view;
            }
        }
        return null;
    }

    private int resolveGravity(int gravity) {
        return gravity == Gravity.NO_GRAVITY ? GravityCompat.START | Gravity.TOP : gravity;
    }
}
