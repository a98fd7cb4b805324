/*
 * Lays out a list row from three kinds of children: stacked text views, an optional square image
 * on the left, and an optional remove button on the right. addView sorts each child into its role,
 * and it gives every text view after the first a top margin of the configured spacing. onMeasure
 * measures the button first, then the texts in the space left over. When there is an image, it
 * sizes the image from the text height and measures the texts again beside it. onLayout places the
 * image, the text block and the button, optionally centring them vertically.
 * measuredTextBlockHeight carries the text height from measuring into layout.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.norranex.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultItemLayout extends ViewGroup {

    /**
     * Adds a per-child center_vertical flag, read from XML. The image and the remove button use it
     * in onLayout.
     */
    public static class LayoutParams extends MarginLayoutParams {

        private boolean centerVertical = false;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.DefaultItemLayout_Layout);
            centerVertical = a.getBoolean(R.styleable.DefaultItemLayout_Layout_center_vertical, false);
            a.recycle();
        }

        /**
         * The copy constructor lets addMainView change a margin without touching the caller's
         * params object.
         */
        public LayoutParams(LayoutParams source) {
            super(source);
            centerVertical = source.centerVertical;
        }
    }

    private List<View> textViewList = new ArrayList<>();
    private View image = null;
    private View removeButton = null;

    private int verticalSpacing = 0;
    private int minImageSize = 0;
    private int maxImageSize = 0;
    /**
     * Sum of the text views' heights with margins from the latest onMeasure. onLayout uses it to
     * centre the text block.
     */
    private int measuredTextBlockHeight = 0;
    /**
     * Read from itemCenterMainBlock. When true, the text block is centred vertically instead of
     * starting at the top padding.
     */
    private boolean centerMainBlock;

    public DefaultItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Text views are checked first, so every TextView subclass becomes a main view. The cast
        // means their params must be this class's LayoutParams.
        if (child instanceof TextView) {
            params = addMainView(child, (LayoutParams) params);
        } else if (removeButton == null && child instanceof ImageButton) {
            removeButton = child;
        } else if (image == null && child instanceof ImageView) {
            image = child;
        } else if (!(child instanceof ViewStub)) {
            throw new IllegalArgumentException("Child view must be TextView, ImageButton, or ImageView");
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int removeButtonRight = 0;
        if (removeButton != null) {
            // The button is measured first so that its width, margins included, can be passed as
            // used width and subtracted from the space given to the texts.
            measureChildWithMargins(removeButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
            removeButtonRight += getMeasuredWidthWithMargins(removeButton);
        }

        int blockHeight = 0;
        for (View childView : textViewList) {
            // blockHeight is passed as used height, so each text is measured against the height
            // left below the ones above it.
            measureChildWithMargins(childView, widthMeasureSpec, removeButtonRight, heightMeasureSpec, blockHeight);
            blockHeight += getMeasuredHeightWithMargins(childView);
        }
        measuredTextBlockHeight = blockHeight;
        // The image is sized from the text height, raised to the suggested minimum height. Texts
        // totalling 40px with a 56px minimum give an image size of 56 before clamping.
        int minBlockHeight = blockHeight < getSuggestedMinimumHeight() ? getSuggestedMinimumHeight() : blockHeight;

        int imageHeight = 0;
        if (image != null) {
            measureImage(minBlockHeight);

            // text views are measured again, now next to the image
            blockHeight = 0;
            int additionalBlockHeight = 0;
            // Second pass: the texts now lose the button's width and the image's width with
            // margins. With a 48px button and a 64px image, 112px is taken from the available
            // width.
            int mainViewLeft = removeButtonRight + getMeasuredWidthWithMargins(image);
            imageHeight = getMeasuredHeightWithMargins(image);
            for (View childView : textViewList) {
                measureChildWithMargins(childView, widthMeasureSpec, mainViewLeft, heightMeasureSpec, additionalBlockHeight);
                blockHeight += getMeasuredHeightWithMargins(childView);
                // This counter mirrors blockHeight. It is the used height passed to each text's
                // next measure call.
                additionalBlockHeight += getMeasuredHeightWithMargins(childView);
            }
            measuredTextBlockHeight = blockHeight;
        }

        // Height is the taller of the image and the text block plus vertical padding. The next
        // line raises it to the suggested minimum height.
        int height = Math.max(imageHeight, blockHeight)// get maximum height of two blocks
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height < getSuggestedMinimumHeight() ? getSuggestedMinimumHeight() : height);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public Collection<View> getMainViews() {
        return textViewList;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int leftBlockRight = 0;
        int rightBlockLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        // containerHeight is the inner height between the paddings; the centring offsets below are
        // taken within it.
        int containerHeight = bottom - top - childTop - getPaddingBottom();

        if (image != null) {
            // Only the image's top moves when it is centred. Its left edge stays at the left
            // padding.
            childTop += calcVerticalOffset(image, containerHeight);
            layoutView(image, rightBlockLeft, childTop, image.getMeasuredWidth(), image.getMeasuredHeight());
            rightBlockLeft += getWidthWithMargins(image);
        }

        int rightViewRight = right - left - getPaddingRight();
        // The centering uses measuredTextBlockHeight from the last measuring pass, after the
        // image was added.
        childTop = centerMainBlock
                ? getPaddingTop() + (containerHeight - measuredTextBlockHeight) / 2
                : getPaddingTop();
        for (View childView : textViewList) {
            layoutView(childView, rightBlockLeft, childTop, childView.getMeasuredWidth(), childView.getMeasuredHeight());
            // leftBlockRight tracks the right edge of the widest text; the code below does not
            // read it.
            leftBlockRight = Math.max(leftBlockRight, rightBlockLeft + getWidthWithMargins(childView));
            childTop += getHeightWithMargins(childView);
        }

        if (removeButton != null) {
            childTop = getPaddingTop() + calcVerticalOffset(removeButton, containerHeight);
            // The button is aligned to the right inner edge: its left edge is the right padding
            // line minus its width with margins.
            int removeButtonLeft = rightViewRight - getMeasuredWidthWithMargins(removeButton);
            layoutView(removeButton, removeButtonLeft, childTop, removeButton.getMeasuredWidth(), removeButton.getMeasuredHeight());
        }
    }

    /**
     * Returns 0 unless the child asks for center_vertical. With a 100px container, a 40px child
     * and no margins, the offset is 30.
     */
    private int calcVerticalOffset(View childView, int containerHeight) {
        LayoutParams lp = (LayoutParams) childView.getLayoutParams();
        int height = childView.getMeasuredHeight();
        return lp.centerVertical
                ? (containerHeight - height) / 2 + lp.topMargin - lp.bottomMargin
                : 0;
    }

    /**
     * Uses the child's current laid-out width, not its measured width, unlike
     * getMeasuredWidthWithMargins.
     */
    private int getWidthWithMargins(View childView) {
        MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();
        return childView.getWidth() + lp.leftMargin + lp.rightMargin;
    }

    private int getHeightWithMargins(View childView) {
        MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();
        return childView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    private int getMeasuredWidthWithMargins(View childView) {
        MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();
        return childView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private int getMeasuredHeightWithMargins(View childView) {
        MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();
        return childView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    /**
     * Clamps the size into [minImageSize, maxImageSize]; a bound of 0 or less is not applied. With
     * min 48 and max 64, a text height of 80 yields 64 and 30 yields 48.
     */
    private void measureImage(int topBlockHeight) {
        if (minImageSize > 0 && topBlockHeight < minImageSize) {
            topBlockHeight = minImageSize;
        }
        if (maxImageSize > 0 && topBlockHeight > maxImageSize) {
            topBlockHeight = maxImageSize;
        }
        // The same EXACTLY spec is used for both dimensions, so the image is always measured as a
        // square.
        int imageSize = MeasureSpec.makeMeasureSpec(topBlockHeight, MeasureSpec.EXACTLY);
        image.measure(imageSize, imageSize);
    }

    private void layoutView(View childView, int left, int top, int width, int height) {
        MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();
        childView.layout(
                left + lp.leftMargin,
                top + lp.topMargin,
                left + width + lp.leftMargin,
                top + height + lp.topMargin
        );
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DefaultItemLayout, defStyleAttr, defStyleRes);
        // getDimension returns a float, and the int casts drop the fraction. Attributes that are
        // not set stay 0, which turns spacing and both image bounds off.
        verticalSpacing = (int) a.getDimension(R.styleable.DefaultItemLayout_itemVerticalSpacing, 0);
        centerMainBlock = a.getBoolean(R.styleable.DefaultItemLayout_itemCenterMainBlock, false);
        minImageSize = (int) a.getDimension(R.styleable.DefaultItemLayout_itemMinImageSize, 0);
        maxImageSize = (int) a.getDimension(R.styleable.DefaultItemLayout_itemMaxImageSize, 0);
        a.recycle();
    }

    // We need to add some extra spacing between texts, so
    // we copy layoutParams to add some space
    private LayoutParams addMainView(View child, LayoutParams params) {
        // The first text keeps its own params. Later texts get a copy whose top margin is set to
        // verticalSpacing, replacing any top margin from XML.
        if (!textViewList.isEmpty()) {
            LayoutParams layoutParams = new LayoutParams(params);
            layoutParams.topMargin = verticalSpacing;
            params = layoutParams;
        }
        textViewList.add(child);
        return params;
    }
}
