/*
 * Lays out chart legend entries, each a color swatch plus a label, in a row-major grid, and lets
 * the user drag or fling through it when the grid is larger than the view. setLegendItems inflates
 * one child per item. onMeasure derives the column and row counts, finds each column's natural
 * width, fits those widths to the available width, and then finds each row's height; onLayout
 * places children from those arrays. The arrays are rebuilt on every measure and read by onLayout,
 * so layout depends on the preceding measure. Scrolling runs from a GestureDetectorCompat into an
 * OverScroller, whose position computeScroll applies with scrollTo, bounded by the content size
 * minus the view size.
 */
package com.solrafen.norranex.ui.view.chart;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.List;

/**
 * Child i sits in row i / columnCount and column i % columnCount, counting GONE children, which
 * keep their slot but are neither measured nor placed.
 */
class SChartLegendView extends ViewGroup {


    /**
     * Padding on every side of each legend item. It is static, so each constructor call recomputes
     * it from 4dp for all instances.
     */
    private static int paddingPx;

    /**
     * columnCount and rowCount are derived on each measure. maxColumnCount limits the columns, and
     * maxRowCount limits the visible rows only when hasCenter is set.
     */
    private int columnCount;
    private int rowCount;
    private int maxColumnCount;
    private int maxRowCount;

    /**
     * Spacing added to child measurements through getMargin. Both stay 0, since nothing but the
     * constructor assigns them.
     */
    private int columnSpec;
    private int rowSpec;

    /**
     * Natural width of each column, the widest child plus spacing, from the first pass.
     * calculateMeasurementsWidth holds the possibly squeezed widths used by the second pass and by
     * layout.
     */
    public int[] originalMeasurementsWidth;
    public int[] calculateMeasurementsWidth;
    boolean hasCenter;

    /**
     * Tallest child of each row from the second pass; summed for the content height and used by
     * onLayout as each row's height.
     */
    public int[] originalMeasurementsHeight;

    /**
     * Content size including padding from the last measure; screenWidth and screenHeight are the
     * actual view size, and the difference is the scroll range.
     */
    private int mWidthMeasure;
    private int mHeightMeasure;
    private int screenWidth;
    private int screenHeight;
    /**
     * True when the content is taller than the view, which makes onInterceptTouchEvent keep the
     * parent from taking over the gesture.
     */
    private boolean needScroll;
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Touching down stops a running fling so the content holds still under the finger.
            overScroller.forceFinished(true);
            ViewCompat.postInvalidateOnAnimation(SChartLegendView.this);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1,
                               MotionEvent e2,
                               float velocityX,
                               float velocityY) {
            overScroller.forceFinished(true);
            // Velocities are negated because the scroll position grows as the finger moves left or
            // up, opposite to its velocity.
            overScroller.fling(scrollPositionX,
                    scrollPositionY,
                    (int) -velocityX,
                    (int) -velocityY,
                    0,
                    getMaxHorizontal(),
                    0,
                    getMaxVertical());
            ViewCompat.postInvalidateOnAnimation(SChartLegendView.this);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1,
                                MotionEvent e2,
                                float distanceX,
                                float distanceY) {

            overScroller.forceFinished(true);
            // distanceX/Y is the previous touch position minus the current one, so it adds
            // directly to the scroll position; the checks below trim it to keep the target in
            // bounds. Example: at X 10 with distance -25 the target is -15, so the distance
            // becomes -10 and the target 0.
            int intDistanceX = (int) distanceX;
            int intDistanceY = (int) distanceY;
            int scrollPosX = scrollPositionX + intDistanceX;
            int scrollPosY = scrollPositionY + intDistanceY;
            if (scrollPosX < 0) {
                intDistanceX -= scrollPosX;
            } else if (scrollPosX > getMaxHorizontal()) {
                intDistanceX -= (scrollPosX - getMaxHorizontal());
            }
            if (scrollPosY < 0) {
                intDistanceY -= scrollPosY;
            } else if (scrollPosY > getMaxVertical()) {
                intDistanceY -= (scrollPosY - getMaxVertical());
            }
            // A zero-duration scroll lets the next computeScroll jump straight to the target.
            overScroller.startScroll(scrollPositionX,
                    scrollPositionY,
                    intDistanceX,
                    intDistanceY,
                    0);
            ViewCompat.postInvalidateOnAnimation(SChartLegendView.this);
            return true;
        }
    };
    private GestureDetectorCompat gestureDetector;
    private OverScroller overScroller;
    private int scrollPositionX;
    private int scrollPositionY;

    public SChartLegendView(Context context) {
        this(context, null);
    }

    public SChartLegendView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.chartLegendViewStyle);
    }

    public SChartLegendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hasCenter = false;

        gestureDetector = new GestureDetectorCompat(getContext(), mGestureListener);
        overScroller = new OverScroller(getContext());
        needScroll = false;

        columnCount = 1;
        // rowCount gets a real value only in calculateColumnAndRowCount.
        rowCount = Integer.MIN_VALUE; // Special value
        maxColumnCount = 1;
        maxRowCount = 1;

        columnSpec = 0;
        rowSpec = 0;

        setFocusable(true);
        setWillNotDraw(false);

        paddingPx = Utils.getPixelsFromDp(getContext(), 4);
    }


    /**
     * An empty list returns early and keeps the current children. Items are inflated against this
     * view without attaching, so their layout width and height reach the LayoutParams read in the
     * first measure pass, and list order becomes grid order.
     */
    public void setLegendItems(List<LegendItem> data) {
        if (data.isEmpty()) {
            return;
        }

        removeAllViews();
        int selectableBackgroundResId = ViewUtils.getSelectableBackgroundResId(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (LegendItem item : data) {
            // The item layout's root and its legend_color view must be LinearLayouts, or these
            // casts throw ClassCastException.
            LinearLayout itemRootView = (LinearLayout) inflater.inflate(R.layout.chart_legend_item, this, false);
            TextView textView = (TextView) itemRootView.findViewById(R.id.legend_value);
            LinearLayout colorView = (LinearLayout) itemRootView.findViewById(R.id.legend_color);

            itemRootView.setGravity(Gravity.CENTER_VERTICAL);
            itemRootView.setBackgroundResource(selectableBackgroundResId);
            itemRootView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

            textView.setTextColor(NorranexApplication.getAppTheme().getListHeaderColor());
            textView.setText(item.getLabel());
            textView.setTypeface(StylingUtils.getTypeFaceOneOf(NorranexApplication.getAppTheme().getGlobalFont(), "Verdana"));

            colorView.setBackgroundColor(item.getColor());


            addView(itemRootView);
        }
    }


    public void setCustomBackground(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color); // Changes this drawbale to use a single color instead of a gradient
        gd.setCornerRadius(Utils.getPixelsFromDp(getContext(), 6));
        ViewUtils.setBackgroundDrawable(this, gd);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the content is taller than the view, the parent is told not to intercept, so a
        // vertical drag scrolls the legend instead of the enclosing container.
        if (needScroll) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onInterceptTouchEvent(event);

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewUtils.processInnerScroll(this, event);

        // onDown always returns true, so the detector claims each gesture from its first event and
        // keeps receiving the rest; super handles only events the detector declines.
        boolean result = gestureDetector.onTouchEvent(event);

        if (!result) result = super.onTouchEvent(event);

        return result;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // computeScrollOffset is true while a fling or startScroll runs; its position becomes both
        // the stored position and the view's scroll offset.
        if (overScroller.computeScrollOffset()) {
            scrollPositionX = overScroller.getCurrX();
            scrollPositionY = overScroller.getCurrY();
            scrollTo(scrollPositionX, scrollPositionY);
        } else {
            // When idle, springBack animates back into range if the stored position lies outside
            // 0..max, for example after the content shrank; inside the range it does nothing.
            overScroller.springBack(scrollPositionX,
                    scrollPositionY,
                    0,
                    getMaxHorizontal(),
                    0,
                    getMaxVertical());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        screenWidth = getWidth();
        screenHeight = getHeight();
        needScroll = mHeightMeasure > screenHeight;
    }


    /**
     * Scroll bound per axis: content size from onMeasure minus the view size from onSizeChanged.
     */
    private int getMaxHorizontal() {
        return mWidthMeasure - screenWidth;
    }

    private int getMaxVertical() {
        return mHeightMeasure - screenHeight;
    }

    /**
     * These let the framework size the vertical scrollbar as visible height over content height.
     */
    @Override
    protected int computeVerticalScrollExtent() {
        return screenHeight;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mHeightMeasure;
    }


    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Resetting and recounting must come before any array getter, because the getters size new
        // arrays from columnCount and rowCount; with rowCount still at Integer.MIN_VALUE,
        // getRowHeight would throw NegativeArraySizeException.
        invalidateValues();

        calculateColumnAndRowCount();

        // Without hasCenter the parent's width spec is replaced by one fifth of the screen width,
        // for example AT_MOST 216 on a 1080-pixel screen.
        if (!hasCenter)
            widthSpec = MeasureSpec.makeMeasureSpec((getResources().getDisplayMetrics().widthPixels * 2) / 10, MeasureSpec.AT_MOST);

        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        // Children get specs without padding, e.g. AT_MOST 216 with 8px per side becomes AT_MOST
        // 200; getMaxWidthMeasure still gets the spec that includes padding.
        int newWidthSpec = adjust(widthSpec, -widthPadding);
        int newHeightSpec = adjust(heightSpec, -heightPadding);

        // First pass records the widest child of each column
        measureChildrenWithMargins(newWidthSpec, newHeightSpec, true);
        // Fills calculateMeasurementsWidth, which the second pass reads, so this must run between
        // the two passes.
        int widthSize = getMaxWidthMeasure(widthSpec);
        // Second pass measures children at the computed column widths and records row heights
        measureChildrenWithMargins(newWidthSpec, newHeightSpec, false);

        int heightSize = calculateMaxRowHeight();

        // Default minimum size
        mWidthMeasure = Math.max(widthSize + widthPadding, getSuggestedMinimumWidth());
        mHeightMeasure = Math.max(heightSize + heightPadding, getSuggestedMinimumHeight());

        int height;
        // With hasCenter the height shows at most maxRowCount rows, excluding padding. Example:
        // three rows of 40 with maxRowCount 2 give 80, though the content is 120 plus padding.
        if (hasCenter)
            height = Math.min(getMaxHeightView(), mHeightMeasure);
        else
            height = mHeightMeasure;

        // The measured size is bounded by the parent's specs, while mWidthMeasure and
        // mHeightMeasure keep the full content size for scrolling.
        setMeasuredDimension(resolveSize(mWidthMeasure, widthSpec),
                resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recomputed here because onSizeChanged does not run when a remeasure leaves the size
        // unchanged.
        needScroll = mHeightMeasure > screenHeight;
        int paddingTop = getPaddingTop();
        int left = 0;

        for (int index = 0; index < getChildCount(); index++) {
            View view = getChildAt(index);
            if (view.getVisibility() != GONE) {
                // Each column starts where the previous column's fitted width ends: with left
                // padding 8 and fitted widths 60 and 140, column 1 starts at 68.
                int row = index / columnCount;
                int column = index % columnCount;
                if (column == 0) {
                    left = getPaddingLeft();
                } else {
                    left += getCalculateColumnWidth()[column - 1];
                }
                // Every child in a row shares the same top, and its bottom is the top plus the
                // row's tallest height; paddingTop here is the running top of the current row.
                int height = getRowHeight()[row];

                int right = left + view.getMeasuredWidth();
                int bottom = height + paddingTop;

                view.layout(left, paddingTop, right, bottom);
                // Move down to the next row after the last column
                if (column == columnCount - 1) {
                    paddingTop = bottom;
                }
            }
        }
    }

    /**
     * Adds delta to the raw spec before extracting the size, keeping the mode, so a negative delta
     * shrinks the size by that amount.
     */
    static int adjust(int spec, int delta) {
        return MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(spec + delta), MeasureSpec.getMode(spec));
    }

    private void measureChildrenWithMargins(int widthSpec, int heightSpec, boolean firstPass) {
        for (int index = 0, count = getChildCount(); index < count; index++) {
            View child = getChildAt(index);
            if (child.getVisibility() != GONE) {
                int column = index % columnCount;

                ViewGroup.LayoutParams lp = child.getLayoutParams();

                if (firstPass) {
                    measureChildWithSpacing(child, widthSpec, heightSpec, lp.width, lp.height);
                    recordMaxColumnWidth(column, getMeasurementIncludingMargin(child, true));
                } else {
                    int row = index / columnCount;
                    int maxWidth = calculateMeasurementsWidth[column];
                    int columnWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
                    // Passing the column width as the child's dimension makes getChildMeasureSpec
                    // return an exact spec of that width, whatever the item layout asked for.
                    measureChildWithSpacing(child, columnWidthSpec, heightSpec, maxWidth, lp.height);
                    recordMaxRowHeight(row, getMeasurementIncludingMargin(child, false));
                }
            }
        }
    }

    private void measureChildWithSpacing(View child, int parentWidthSpec, int parentHeightSpec, int childWidth, int childHeight) {
        int childWidthSpec = getChildMeasureSpec(
                parentWidthSpec,
                getMargin(true),
                childWidth);

        int childHeightSpec = getChildMeasureSpec(
                parentHeightSpec,
                getMargin(false),
                childHeight);

        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Columns are the child count capped at maxColumnCount, and rows are the ceiling of children
     * over columns. Example: 5 children with maxColumnCount 2 give 2 columns and remainder 1, so 3
     * rows. With no children both counts become 1.
     */
    private void calculateColumnAndRowCount() {
        int countView = getChildCount();

        int size = (countView < maxColumnCount) ? countView : maxColumnCount;

        columnCount = size;

        if (size != 0) {
            int remainder = countView % size;
            size = countView / size;

            rowCount = (remainder > 0) ? size + 1 : size;
        } else {
            columnCount = 1;
            rowCount = 1;
        }
    }

    /**
     * EXACTLY keeps the natural widths only if their total equals the size, AT_MOST keeps them if
     * they fit, and UNSPECIFIED always keeps them; otherwise the columns are refitted to the spec
     * size. Returns the sum of the resulting widths.
     */
    private int getMaxWidthMeasure(final int widthSpec) {
        int size = 0;
        int naturalWidth = calculateMaxColumnWidth();
        int mode = MeasureSpec.getMode(widthSpec);
        int widthSize = MeasureSpec.getSize(widthSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
                size = getMeasure(widthSize, widthSize);
                break;

            case MeasureSpec.AT_MOST:
                size = getMeasure(0, widthSize);
                break;

            case MeasureSpec.UNSPECIFIED:
                size = getMeasure(0, naturalWidth);
                break;

            default:
                break;
        }


        return size;
    }

    private void copyMeasurementsWidthArray() {
        calculateMeasurementsWidth = originalMeasurementsWidth.clone();
    }

    private int getMeasure(int size, int widthLimit) {
        int naturalWidth = calculateMaxColumnWidth();
        if (size <= naturalWidth && naturalWidth <= widthLimit) {
            copyMeasurementsWidthArray();
        } else {
            recalculateMaxColumnWidth(widthLimit);
        }
        return getCalculateWidth();
    }

    /**
     * Columns narrower than an even share keep their natural width, and what remains is split
     * evenly among columns wider than the share. Example: maxWidth 200 over natural widths 60 and
     * 180 gives a share of 100; the first keeps 60 and the second gets 140.
     */
    private void recalculateMaxColumnWidth(int maxWidth) {
        int averageLength = (maxWidth / columnCount);
        int totalOptimizeLength = 0;
        int countOptimizeLength = 0;
        for (int index = 0; index < originalMeasurementsWidth.length; index++) {
            if (originalMeasurementsWidth[index] < averageLength) {
                getCalculateColumnWidth()[index] = (originalMeasurementsWidth[index]);
                totalOptimizeLength += getCalculateColumnWidth()[index];
                countOptimizeLength++;
            }
        }
        maxWidth -= totalOptimizeLength;
        // Guards the division when every column kept its natural width.
        int sharedLength = (countOptimizeLength < columnCount) ? (maxWidth / (columnCount - countOptimizeLength)) : 0;
        for (int index = 0; index < originalMeasurementsWidth.length; index++) {
            if (originalMeasurementsWidth[index] > averageLength) {
                getCalculateColumnWidth()[index] = (sharedLength);
            }
        }
    }

    private int getCalculateWidth() {
        // Going through the getter makes the array exist even when refitting assigned no column.
        int totalWidth = getCalculateColumnWidth()[0];
        for (int i = 1; i < calculateMeasurementsWidth.length; i++) {
            totalWidth += calculateMeasurementsWidth[i];
        }

        return totalWidth;
    }

    private int calculateMaxRowHeight() {
        // These sums read index 0 without checking. The getters allocate the arrays when no
        // visible child filled them during the current measure.
        int totalHeight = getRowHeight()[0];
        for (int i = 1; i < originalMeasurementsHeight.length; i++) {
            totalHeight += originalMeasurementsHeight[i];
        }
        return totalHeight;
    }

    /**
     * Public, and allocates the width array if called before the first pass.
     */
    public int calculateMaxColumnWidth() {
        int totalWidth = getColumnWidth()[0];
        for (int i = 1; i < originalMeasurementsWidth.length; i++) {
            totalWidth += originalMeasurementsWidth[i];
        }
        return totalWidth;
    }

    /**
     * Each pass keeps the maximum per row or column, so one tall or wide item sets the size of its
     * whole row or column.
     */
    private void recordMaxRowHeight(int row, int rowHeight) {
        int max = getRowHeight()[row];
        getRowHeight()[row] = Math.max(max, rowHeight);
    }

    private void recordMaxColumnWidth(int column, int columnWidth) {
        int max = getColumnWidth()[column];
        getColumnWidth()[column] = Math.max(max, columnWidth);
    }

    /**
     * A GONE view contributes nothing; otherwise the spacing for that axis is added to its
     * measured size.
     */
    final int getMeasurementIncludingMargin(View view, boolean horizontal) {
        if (view.getVisibility() == GONE) {
            return 0;
        } else {
            final int measurement = getMeasurement(view, horizontal);
            final int margin = getMargin(horizontal);
            return measurement + margin;
        }
    }

    private int getMeasurement(View view, boolean horizontal) {
        return horizontal ? view.getMeasuredWidth() : view.getMeasuredHeight();
    }

    private int getMargin(boolean horizontal) {
        // Container marginSpecs
        return horizontal ? rowSpec : columnSpec;
    }

    /**
     * Sized from rowCount on first use after invalidateValues, so the counts must already be
     * computed; the width getters below do the same with columnCount.
     */
    public int[] getRowHeight() {
        if (originalMeasurementsHeight == null) {
            originalMeasurementsHeight = new int[rowCount];
        }
        return originalMeasurementsHeight;
    }

    public int[] getColumnWidth() {
        if (originalMeasurementsWidth == null) {
            originalMeasurementsWidth = new int[columnCount];
        }
        return originalMeasurementsWidth;
    }

    public int[] getCalculateColumnWidth() {
        if (calculateMeasurementsWidth == null) {
            calculateMeasurementsWidth = new int[columnCount];
        }
        return calculateMeasurementsWidth;
    }

    /**
     * Runs at the start of every measure, so the arrays match the current child count.
     */
    private void invalidateValues() {
        needScroll = false;
        originalMeasurementsHeight = null;
        originalMeasurementsWidth = null;
        calculateMeasurementsWidth = null;
        rowCount = Integer.MIN_VALUE;
    }


    /**
     * The swatch color is an int applied with setBackgroundColor, and the label is shown as text.
     */
    public static class LegendItem {
        private int color;
        private String label;

        public LegendItem(int color, String label) {
            this.color = color;
            this.label = label;
        }

        public int getColor() {
            return color;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Read on the next measure; the setter does not request a layout itself.
     */
    public void setMaxColumnCount(int maxColumnCount) {
        this.maxColumnCount = maxColumnCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    /**
     * False caps the width at a fifth of the screen; true keeps the parent's width spec and turns
     * on the maxRowCount height limit.
     */
    public void setHasCenter(boolean hasCenter) {
        this.hasCenter = hasCenter;
    }

    /**
     * Sums the first maxRowCount row heights, stopping early when there are fewer rows.
     */
    private int getMaxHeightView() {

        int height = 0;
        for (int i = 0; i < maxRowCount; i++) {

            if (i >= originalMeasurementsHeight.length)
                break;

            height += originalMeasurementsHeight[i];

        }
        return height;
    }
}
