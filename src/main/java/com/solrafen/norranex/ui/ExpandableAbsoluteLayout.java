/*
 * Lays out SView children at absolute pixel positions taken from their scaled frames, then shifts
 * them vertically so that views which grew or are GONE leave no overlap or gap. Each onMeasure
 * pass clears the offsets and sorts the views. It then sizes every child by its size spec in
 * initLayoutParams and adds up downward shifts from grown views in adjustForExpanded. When any
 * view is flagged to move others when hidden, it rebuilds the intersect, child and parent maps and
 * pulls following views up over the GONE ones. All these steps read and add to the per-control-id
 * offsets in moveOffsets. setLayoutParams turns those offsets into final y values, and onLayout
 * places each child at its coordinates plus padding.
 */
package com.solrafen.norranex.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.ui.view.SView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

class ExpandableAbsoluteLayout extends ViewGroup {
    /**
     * All-zero frame used for fill-all views, for default layout params and for views created
     * outside a NorranexContext.
     */
    private static final NorranexFrame DEFAULT_NORRANEX_FRAME = new NorranexFrame(0.0, 0.0, 0.0, 0.0);
    private static NorranexViewComparatorAsc sComparator = new NorranexViewComparatorAsc();
    /**
     * Static, so every instance shares it; adjustForIntersecting gives it the current offsets map
     * right before sorting with it.
     */
    private static NorranexViewComparatorDesc comparatorDesc = new NorranexViewComparatorDesc();
    /**
     * Height cap for frame-sized views; init replaces this starting value with the display height
     * in pixels.
     */
    private int maxFrameSize = 2960;
    /**
     * Height changes at or below this are ignored. It is 3dp in pixels, for example 6 at a density
     * of 2.0.
     */
    private int deltaPx;
    /**
     * Vertical shift per control id, rebuilt on every measure pass; views that share a control id
     * also share one entry.
     */
    private HashMap<String, Double> moveOffsets = new HashMap<>();
    /**
     * Views that pull others up over themselves when GONE. Being a TreeSet ordered by sComparator,
     * it treats views the comparator ranks equal as one element, for add and remove alike.
     */
    private Set<SView> moveControlSet = new TreeSet<>(sComparator);
    /**
     * All SView children, re-sorted by sComparator on every measure; this order is what "following
     * view" means in the offset passes.
     */
    private List<SView> views = new ArrayList<>();
    /**
     * Per control id, the views that overlap this one vertically but are neither its children nor
     * its parents.
     */
    private HashMap<String, List<SView>> intersect = new HashMap<>();
    /**
     * Per control id, the views that start strictly below its top, end no lower than its bottom
     * and lie horizontally within its edges, inclusive.
     */
    private HashMap<String, List<SView>> childViews = new HashMap<>();
    /**
     * Per control id, the views that hold this one as a child under the same rule; getParentView
     * picks from these.
     */
    private HashMap<String, List<SView>> parentViews = new HashMap<>();

    public ExpandableAbsoluteLayout(Context context) {
        super(context);
        init();
    }


    private void init() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        maxFrameSize = metrics.heightPixels;
        deltaPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 3.0, metrics);
    }

    /**
     * Classifies every ordered pair of views by their current tops, offsets included, and their
     * clamped frame heights, so it must run after adjustForExpanded. Each list keeps the order of
     * views.
     */
    private void buildIntersectViewsMap() {
        for (int i = 0; i < views.size(); i++) {
            SView view = views.get(i);
            List<SView> interList = new LinkedList<>();
            List<SView> childList = new LinkedList<>();
            List<SView> parentList = new LinkedList<>();
            for (int j = 0; j < views.size(); j++) {
                SView compView = views.get(j);
                if (i != j) {
                    switch (getIntersectByHeight(view, compView)) {
                        case FULLY:
                            if (isAreInsideByWidth(view, compView)) {
                                childList.add(compView);
                            } else {
                                interList.add(compView);
                            }
                            break;
                        case PART:
                            // From this view's side, a view that contains it shows up as PART. The
                            // reverse test confirms that the other view fully contains it both
                            // vertically and horizontally, which is the same test that puts this
                            // view in that view's child list.
                            if (isAreInsideByWidth(compView, view) && TypeIntersect.FULLY.equals(getIntersectByHeight(compView, view))) {
                                parentList.add(compView);
                            } else {
                                interList.add(compView);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            intersect.put(view.getControlId(), interList);
            childViews.put(view.getControlId(), childList);
            parentViews.put(view.getControlId(), parentList);
        }
    }

    public void addView(SView child, boolean autoMoveIfHidden, int specSize, NorranexFrame originalFrame) {
        // Appends the view after the current last child.
        addView(child, autoMoveIfHidden, specSize, getChildCount(), originalFrame);
    }

    public void addView(SView child, boolean autoMoveIfHidden, int specSize, int index, NorranexFrame originalFrame) {
        // addViewInLayout does not request a new layout. The spec and the original frame travel in
        // the params for initLayoutParams to read.
        super.addViewInLayout((View) child, index, new ExpandableAbsoluteLayout.LayoutParams(specSize, originalFrame));
        if (autoMoveIfHidden) {
            moveControlSet.add(child);
        }
        views.add(child);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Keeps views and moveControlSet in step with the real children, so a removed view drops
        // out of later measure passes.
        if (child instanceof SView) {
            views.remove(child);
            moveControlSet.remove(child);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children added through this standard path must be SViews, yet they still do not enter
        // views or moveControlSet, which only the SView overloads fill.
        if (!(child instanceof SView)) {
            throw new IllegalArgumentException("Child view must be SView");
        }
        super.addView(child, index, params);
    }

    private double getViewTop(SView view) {
        // Frame top plus the current shift; before the first measure the frame is the all-zero
        // default.
        return getFrame(view).getTop() + getMoveOffset(view.getControlId());
    }

    private double getViewLeft(NorranexFrame frame) {
        return frame.getLeft();
    }

    private double getViewRight(NorranexFrame frame) {
        return getViewLeft(frame) + frame.getWidth();
    }

    private double getViewBottom(SView view) {
        // Uses the layout-param height, which after measuring is the measured height or the
        // rounded frame height. getViewBottomFrame instead uses the frame height clamped at zero.
        return getViewTop(view) + ((View) view).getLayoutParams().height;
    }

    private double getViewBottomFrame(SView view) {
        NorranexFrame viewFrame = getFrame(view);
        double viewHeight = viewFrame.getHeight() > 0 ? viewFrame.getHeight() : 0;
        return getViewTop(view) + viewHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Offsets are recomputed from scratch on each pass, so shifts never carry over between
        // measures.
        moveOffsets.clear();
        // Sorting first gives every later pass the same order of following views.
        Collections.sort(views, sComparator);
        initLayoutParams(widthMeasureSpec, heightMeasureSpec);

        adjustForExpanded();
        // The maps are needed only when some view moves its neighbours when hidden. They are
        // rebuilt here because tops now include the expansion offsets.
        if (!moveControlSet.isEmpty()) {
            intersect.clear();
            childViews.clear();
            parentViews.clear();
            buildIntersectViewsMap();
            adjustForHidden();
        }
        // Turns the final offsets into y values; this must come before the extent scan below,
        // which reads lp.y.
        setLayoutParams();

        // Measures the children with the pixel widths and heights the spec pass wrote into their
        // params.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int maxHeight = 0;
        int maxWidth = 0;

        // The content size is the farthest right and bottom edge of any child that is not GONE;
        // padding and the minimum size are applied after.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                ExpandableAbsoluteLayout.LayoutParams lp =
                        (ExpandableAbsoluteLayout.LayoutParams) child.getLayoutParams();

                int childRight = lp.x + child.getMeasuredWidth();
                int childBottom = lp.y + child.getMeasuredHeight();
                maxWidth = Math.max(maxWidth, childRight);
                maxHeight = Math.max(maxHeight, childBottom);
            }
        }
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        // Check against our minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        setMeasuredDimensionRaw(maxWidth, widthMeasureSpec, maxHeight, heightMeasureSpec);
    }

    protected void setMeasuredDimensionRaw(int maxWidth, int widthMeasureSpec, int maxHeight, int heightMeasureSpec) {
        // Resolves against the parent's specs with no child state bits.
        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, 0),
                resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
    }

    private void setLayoutParams() {
        for (int i = 0; i < views.size(); i++) {
            SView view = views.get(i);
            ExpandableAbsoluteLayout.LayoutParams layoutParams = (ExpandableAbsoluteLayout.LayoutParams) ((View) view).getLayoutParams();
            // Pinned views keep the y set by initLayoutParams, but their offsets still count when
            // other views are compared against them.
            if (!layoutParams.pinned) {
                layoutParams.y = (int) getViewTop(view);
            }
        }
    }


    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // MATCH_PARENT is -1 and lands in the specSize slot, which is the default spec, so such a
        // child is sized from the all-zero original frame.
        return new ExpandableAbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DEFAULT_NORRANEX_FRAME);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                ExpandableAbsoluteLayout.LayoutParams lp =
                        (ExpandableAbsoluteLayout.LayoutParams) child.getLayoutParams();
                int childLeft = getPaddingLeft() + lp.x;
                int childTop = getPaddingTop() + lp.y;
                child.layout(childLeft, childTop,
                        childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());

            } else {
                // GONE children get an empty box at the origin so they keep no stale bounds.
                child.layout(0, 0, 0, 0);
            }
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    /**
     * Writes scaledFrame, pixel size and position into each child's params. Later passes compare
     * lp.height with the frame height to find how much a view grew.
     */
    private void initLayoutParams(int widthMeasureSpec, int heightMeasureSpec) {
        for (SView vn : views) {
            View view = (View) vn;
            ExpandableAbsoluteLayout.LayoutParams lp = (ExpandableAbsoluteLayout.LayoutParams) view.getLayoutParams();
            NorranexFrame scFrame = getScaledFrame(lp.originalFrame);
            switch (lp.specSize) {
                case -2: // fill all
                    measureToFillAll(view, lp, widthMeasureSpec, heightMeasureSpec);
                    break;
                case -3: // auto height
                    measureHeight(view, lp, scFrame, MeasureSpec.UNSPECIFIED);
                    break;
                case -4: // frame
                    // Frame views may grow from their frame height, set as the minimum, up to the
                    // display height, given as the AT_MOST cap.
                    int tempHeightSpect = MeasureSpec.makeMeasureSpec(maxFrameSize, MeasureSpec.AT_MOST);
                    view.setMinimumHeight((int) scFrame.getHeight());
                    measureHeight(view, lp, scFrame, tempHeightSpect);
                    break;
                default:
                    measureToDef(lp, scFrame);
            }

        }
    }

    /**
     * Measures with the parent's own specs and places the view at the origin. Its zero scaledFrame
     * is why adjustForExpanded skips spec -2, whose delta would otherwise be its whole height.
     */
    private void measureToFillAll(View view, ExpandableAbsoluteLayout.LayoutParams lp, int widthMeasureSpec, int heightMeasureSpec) {
        lp.scaledFrame = DEFAULT_NORRANEX_FRAME;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        view.measure(widthMeasureSpec, heightMeasureSpec);
        lp.height = view.getMeasuredHeight();
        lp.width = view.getMeasuredWidth();
        lp.x = 0;
        lp.y = 0;
    }

    /**
     * Width is exactly the rounded frame width, and height comes from the given spec, for example
     * UNSPECIFIED for auto-height content. The measured height is what adjustForExpanded compares
     * with the frame.
     */
    private void measureHeight(View view, ExpandableAbsoluteLayout.LayoutParams lp, NorranexFrame frFrame, int heightMeasureSpec) {
        lp.scaledFrame = frFrame;
        int widthMeasureSpecToSet = (int) Math.round(lp.scaledFrame.getWidth());
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthMeasureSpecToSet, View.MeasureSpec.EXACTLY);
        view.measure(widthMeasureSpec, heightMeasureSpec);

        lp.height = view.getMeasuredHeight();
        lp.width = widthMeasureSpecToSet;
        lp.y = (int) Math.round(lp.scaledFrame.getTop());
        lp.x = (int) Math.round(lp.scaledFrame.getLeft());
    }

    /**
     * No measuring here: size and position are the rounded frame, so the delta against the frame
     * height is at most half a pixel.
     */
    private void measureToDef(ExpandableAbsoluteLayout.LayoutParams lp, NorranexFrame scFrame) {
        lp.scaledFrame = scFrame;
        lp.height = (int) Math.round(lp.scaledFrame.getHeight());
        lp.width = (int) Math.round(lp.scaledFrame.getWidth());
        lp.y = (int) Math.round(lp.scaledFrame.getTop());
        lp.x = (int) Math.round(lp.scaledFrame.getLeft());
    }

    /**
     * Walks the views in sorted order with a running sum of growth, so each view first takes the
     * sum of the views before it and then adds its own change. Example with a 6px threshold: A's
     * frame is 100 and it measures 160, so delta 60 > 6, and every later view, visible or GONE,
     * gets 60 while A stays put. A change of 4 would be ignored, and views that shrink give
     * negative deltas that pull later views up.
     */
    private void adjustForExpanded() {
        double offset = 0;
        for (int i = 0; i < views.size(); i++) {
            SView snView = views.get(i);
            View view = (View) snView;
            double viewOffset = getMoveOffset(snView.getControlId()) + offset;
            moveOffsets.put(snView.getControlId(), viewOffset);
            if (view.getVisibility() != GONE) {
                ExpandableAbsoluteLayout.LayoutParams lp =
                        (ExpandableAbsoluteLayout.LayoutParams) view.getLayoutParams();
                double delta = lp.height - lp.scaledFrame.getHeight();
                // only shift following views when the measured height differs noticeably
                if (lp.specSize != -2 && Math.abs(delta) > deltaPx) {
                    offset += delta;
                }
            }
        }
    }

    /**
     * Only GONE views in moveControlSet trigger adjustments, taken in the set's order; each
     * adjustment adds to the offsets the next one reads.
     */
    private void adjustForHidden() {
        for (SView control : moveControlSet) {
            if (((View) control).getVisibility() == GONE) {
                adjustRelatedFor(control);
            }
        }
    }

    /**
     * Limits the shift to siblings under the last VISIBLE containing view, or to all views when
     * there is none. It then either handles the overlapping neighbours or simply moves the next
     * view up.
     */
    private void adjustRelatedFor(SView view) {
        SView parent = getParentView(view);
        List<SView> children = getChildViewsCommonParent(parent);
        List<SView> intersectViews = intersect.get(view.getControlId());
        if (!intersectViews.isEmpty()) {
            adjustForIntersecting(children, view, intersectViews);
        } else {
            moveUpNext(children, view);
        }
    }

    /**
     * Keeps the overlapping siblings that are not GONE or that come at or after the hidden view.
     * It finds the first of them whose top lies in the hidden view's span and, in descending
     * order, the first whose bottom does. Example: the hidden view spans 100 to 150, a view
     * starting at 120 gives -20, and a view ending at 140 gives -10. Views up to and including the
     * bottom one shift by -20, and the ones after it by -30.
     */
    private void adjustForIntersecting(List<SView> children, SView invisibleView, List<SView> intersectViews) {
        int invisibleControlIndex = children.indexOf(invisibleView);
        List<SView> filteredIntersectViews = new LinkedList<>();
        for (SView view : intersectViews) {
            if (children.contains(view)) {
                if (((View) view).getVisibility() != GONE || invisibleControlIndex <= children.indexOf(view)) {
                    filteredIntersectViews.add(view);
                }
            }
        }
        if (filteredIntersectViews.isEmpty()) {
            moveUpNext(children, invisibleView);
            return;
        }

        comparatorDesc.setMoveOffsets(moveOffsets);
        List<SView> intersectSortedDescIntersectViews;
        if (filteredIntersectViews.size() == 1) {
            intersectSortedDescIntersectViews = filteredIntersectViews;
        } else {
            intersectSortedDescIntersectViews = new LinkedList<>(filteredIntersectViews);
            Collections.sort(intersectSortedDescIntersectViews, comparatorDesc);
        }
        SView firstViewNotIntersectionTop = getFirstViewNotIntersectTop(filteredIntersectViews, invisibleView);
        SView firstViewNotIntersectionBottom = getFirstViewNotIntersectBottom(intersectSortedDescIntersectViews, invisibleView);
        if (firstViewNotIntersectionTop == null && firstViewNotIntersectionBottom == null) return;

        //calculate offset
        double topOffset = 0;
        double bottomOffset = 0;
        topOffset = getOffsetForTopView(invisibleView, firstViewNotIntersectionTop);
        bottomOffset = getOffsetForBottomView(invisibleView, firstViewNotIntersectionBottom);

        if (topOffset == 0 && bottomOffset == 0) return;

        //move intersecting views
        int iterationIndex;
        int checkViewIndexOfStop;
        if (firstViewNotIntersectionTop != null) {
            iterationIndex = children.indexOf(firstViewNotIntersectionTop);
        } else {
            iterationIndex = children.indexOf(invisibleView) + 1;
        }
        checkViewIndexOfStop = children.indexOf(firstViewNotIntersectionBottom);
        // A missing bottom view gives index -1, and a bottom view before the start also makes this
        // true; in both cases every view from the start gets both offsets.
        boolean isMoveForBottom = checkViewIndexOfStop < iterationIndex;
        for (; iterationIndex < children.size(); iterationIndex++) {
            SView child = children.get(iterationIndex);
            String controlId = child.getControlId();
            double offset = isMoveForBottom
                    ? (topOffset + bottomOffset)
                    : topOffset;
            // The flag flips only after the offset is chosen, so the bottom view itself gets just
            // topOffset.
            if (child.equals(firstViewNotIntersectionBottom)) {
                isMoveForBottom = true;
            }
            offset += getMoveOffset(controlId);
            moveOffsets.put(controlId, offset);
        }
    }

    /**
     * Moves every view after the hidden one up by the gap between the two tops. Example: hidden
     * top 100 and next top 180 give -80 for all following views. When there is no next view, or it
     * starts above the hidden one, the offset is 0 and nothing moves.
     */
    private void moveUpNext(List<SView> children, SView invisibleView) {
        //calculate offset
        double offset = 0;
        SView firstViewNotIntersectionTop = getNextView(children, invisibleView);
        offset = getOffsetForTopView(invisibleView, firstViewNotIntersectionTop);
        if (offset == 0) return;

        //move view
        int iterationIndex = children.indexOf(invisibleView) + 1;
        for (; iterationIndex < children.size(); iterationIndex++) {
            SView view = children.get(iterationIndex);
            String controlId = view.getControlId();
            double viewOffset = getMoveOffset(controlId) + offset;
            moveOffsets.put(controlId, viewOffset);
        }
    }

    /**
     * Scans the candidates from the end of the list and returns the first that is VISIBLE,
     * skipping INVISIBLE as well as GONE ones; null means there is no visible container.
     */
    private SView getParentView(SView view) {
        List<SView> realParents = parentViews.get(view.getControlId());
        SView parent = null;
        if (!realParents.isEmpty()) {
            for (ListIterator<SView> it = realParents.listIterator(realParents.size()); it.hasPrevious(); ) {
                SView parentTmp = it.previous();
                if (((View) parentTmp).getVisibility() == View.VISIBLE) {
                    return parentTmp;
                }
            }
        }
        return parent;
    }

    private List<SView> getChildViewsCommonParent(SView parent) {
        // Returns a new list, so callers' index lookups work on a copy rather than on the maps'
        // lists.
        List<SView> children = new ArrayList<>();
        if (parent != null) {
            children.addAll(childViews.get(parent.getControlId()));
        } else {
            children.addAll(views);
        }
        return children;
    }

    /**
     * Returns the first view in list order whose top falls between the given view's top and its
     * clamped frame bottom, inclusive.
     */
    private SView getFirstViewNotIntersectTop(List<SView> intersectViews, SView view) {
        for (SView vnTemp : intersectViews) {
            if (isIntersectByTop(view, vnTemp)) {
                return vnTemp;
            }
        }
        return null;
    }

    /**
     * Returns the first view in list order whose bottom, taken from its clamped frame height,
     * falls within the given view's vertical span, inclusive.
     */
    private SView getFirstViewNotIntersectBottom(List<SView> intersectViews, SView view) {
        for (SView vnTemp : intersectViews) {
            if (isIntersectByBottom(view, vnTemp)) {
                return vnTemp;
            }
        }
        return null;
    }

    private SView getNextView(List<SView> children, SView view) {
        int index = children.indexOf(view);
        // Null when the view is absent or is the last one.
        if (index == -1) return null;
        index++;
        return (index < children.size()) ? children.get(index) : null;
    }

    /**
     * Negative shift that brings topView's top up to view's top; zero when topView is null or
     * already at or above it.
     */
    private double getOffsetForTopView(SView view, SView topView) {
        double offset = 0;
        if (topView == null) return offset;
        offset = getViewTop(view) - getViewTop(topView);
        if (offset >= 0) offset = 0;
        return offset;
    }

    /**
     * Negative shift equal to how far bottomView ends above view, using layout-param heights; zero
     * when bottomView is null or ends at or below view.
     */
    private double getOffsetForBottomView(SView view, SView bottomView) {
        double offset = 0;
        if (bottomView == null) return offset;
        offset = getViewBottom(bottomView) - getViewBottom(view);
        if (offset >= 0) offset = 0;
        return offset;
    }

    /**
     * FULLY means view1 starts strictly above view2 and view2 ends no lower than view1. PART
     * covers any other overlap, including equal tops and view2 holding view1, and edges that touch
     * count. Example: 0 to 100 against 20 to 80 gives FULLY, the reverse gives PART, and 0 to 100
     * against 120 to 150 gives NOT.
     */
    private TypeIntersect getIntersectByHeight(SView view1, SView view2) {
        if (view1 != null && view2 != null) {
            double topView1 = getViewTop(view1);
            double bottomView1 = getViewBottomFrame(view1);
            double topView2 = getViewTop(view2);
            double bottomView2 = getViewBottomFrame(view2);
            if (topView1 < topView2) {
                if (bottomView2 <= bottomView1) {
                    return TypeIntersect.FULLY;
                }
                if (topView2 <= (bottomView1)) {
                    return TypeIntersect.PART;
                }
            } else {
                if ((topView1) <= bottomView2) {
                    return TypeIntersect.PART;
                }
            }
        }
        return TypeIntersect.NOT;
    }

    /**
     * True when view2's horizontal span lies within view1's, edges included. It reads frames only,
     * with no offsets, since all shifts are vertical.
     */
    private boolean isAreInsideByWidth(SView view1, SView view2) {
        if (view1 != null && view2 != null) {
            NorranexFrame frameView1 = getFrame(view1);
            NorranexFrame frameView2 = getFrame(view2);
            double leftView1 = getViewLeft(frameView1);
            double rightView1 = getViewRight(frameView1);
            double leftView2 = getViewLeft(frameView2);
            double rightView2 = getViewRight(frameView2);
            if (leftView1 <= leftView2 && rightView2 <= rightView1) {
                return true;
            }
        }
        return false;
    }

    private boolean isIntersectByTop(SView view, SView viewCheck) {
        if (view != null && viewCheck != null) {
            NorranexFrame frameView = getFrame(view);
            double heightView = (frameView.getHeight() > 0) ? frameView.getHeight() : 0;
            double topView = getViewTop(view);
            double topNext = getViewTop(viewCheck);
            if (topView <= topNext && (topView + heightView) >= topNext) {
                return true;
            }
        }
        return false;
    }

    private boolean isIntersectByBottom(SView view, SView viewCheck) {
        if (view != null && viewCheck != null) {
            NorranexFrame frameNext = getFrame(viewCheck);
            NorranexFrame frameView = getFrame(view);
            double heightNext = (frameNext.getHeight() > 0) ? frameNext.getHeight() : 0;
            double heightView = (frameView.getHeight() > 0) ? frameView.getHeight() : 0;
            double topView = getViewTop(view);
            double bottomNext = getViewTop(viewCheck) + heightNext;
            if ((topView + heightView) >= bottomNext && topView <= bottomNext) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof ExpandableAbsoluteLayout.LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ExpandableAbsoluteLayout.LayoutParams(p);
    }

    private NorranexFrame getScaledFrame(NorranexFrame origFrame) {
        // Scaling goes through a NorranexContext; any other context, or a null frame, yields the
        // all-zero frame and so a zero-sized view.
        if (origFrame != null && getContext() instanceof NorranexContext) {
            return ((NorranexContext) getContext()).getNorranexFrame(origFrame);
        }
        return DEFAULT_NORRANEX_FRAME;
    }

    private double getMoveOffset(String controlId) {
        // Views with no entry yet count as unshifted.
        Double offset = moveOffsets.get(controlId);
        return (offset != null)
                ? offset
                : 0;
    }

    /**
     * Carries the size spec and original frame from the builder, plus the pixel position and
     * scaled frame that each measure pass rewrites.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public boolean pinned = false;
        /**
         * Any value other than -2, -3 or -4 takes the frame size as is.
         */
        private int specSize = -1;
        private int x = 0;
        private int y = 0;
        private NorranexFrame originalFrame = DEFAULT_NORRANEX_FRAME;
        private NorranexFrame scaledFrame = DEFAULT_NORRANEX_FRAME;

        public LayoutParams() {
            super(0, 0);
        }

        public LayoutParams(int specSize, NorranexFrame originalFrame) {
            super(0, 0);
            this.specSize = specSize;
            this.originalFrame = originalFrame;
        }

        public LayoutParams(ViewGroup.LayoutParams params) {
            // Copies only width and height, leaving the default spec and the all-zero frames.
            super(params);
        }

        public NorranexFrame getOriginalFrame() {
            return originalFrame;
        }
    }

    private enum TypeIntersect {FULLY, PART, NOT}

    /**
     * Returns the scaled frame from the last measure pass, or the all-zero default before one has
     * run.
     */
    private NorranexFrame getFrame(SView view) {
        return ((ExpandableAbsoluteLayout.LayoutParams) ((View) view).getLayoutParams()).scaledFrame;
    }
}
