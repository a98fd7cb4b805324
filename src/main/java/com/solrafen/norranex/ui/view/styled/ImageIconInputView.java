/*
 * An abstract image input view that shows either a tinted icon, held as one layer of its
 * LayerDrawable background, or a picture loaded through Glide, and passes clicks, input and value
 * changes to listeners set by its host. showImage hides the icon layer and starts a Glide request
 * with this view as both target and listener; hideImage clears that request and the image and
 * shows the icon again. The icon's tint follows the view's drawable state, which
 * onCreateDrawableState extends with a required state whenever needRequiredState finds a required
 * value missing or empty. onDraw clips the picture to a rounded rectangle whose radius init
 * computes, and subclasses react to clicks by overriding onClickInternal.
 */
package com.solrafen.norranex.ui.view.styled;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.imageloader.FixedSizeDrawable;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.imageloader.Photo;
import com.solrafen.norranex.imageloader.Tinter;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.validation.ValidationsFactory;
import com.solrafen.norranex.ui.view.CustomViewStates;
import com.solrafen.norranex.ui.view.SButtonListener;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.SClickable;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

import java.util.List;

import timber.log.Timber;

public abstract class ImageIconInputView<V extends SValue> extends ImageView implements View.OnClickListener, RequestListener<Drawable>, ViewLifecycleListener, SCanBeChanged, SClickable, SView<V> {


    /**
     * Starts as DUMMY so notifyViewListener works before a host sets a listener; onDestroyView
     * later sets it to null, which notifyViewListener's null check covers.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    private String controlId;
    private String path;

    private boolean required;

    private UserInputListener userInputListener;

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    /**
     * A listener that connects this view to its parent button
     */
    protected SButtonListener sButtonClickListener = null;

    /**
     * Time of the last accepted click, in milliseconds; onClick compares each new click against
     * it.
     */
    private long lastClickMills = 0;

    public ImageIconInputView(Context context) {
        super(context);

        init();
    }

    private void init() {
        setAdjustViewBounds(true);
        setScaleType(ScaleType.CENTER_CROP);

        setOnClickListener(this);

        // getCustomBackground casts this background to LayerDrawable, and showIcon reads its
        // image_input_icon_layer without a null check, so this resource must stay a layer list
        // holding that layer.
        setBackgroundResource(R.drawable.image_input_background_with_icon);

        // Half the border width is taken off so the image clip follows the middle of the border; a
        // 10 px radius with a 3 px border gives (int) (10 - 1.5) = 8.
        cornerRadius = (int) (getResources().getDimensionPixelSize(R.dimen.input_field_corner_radius)
                - getResources().getDimensionPixelSize(R.dimen.input_field_border_width) / 2f);
    }

    /**
     * Resource id of the icon now in the icon layer, or 0 when that layer holds an empty
     * ColorDrawable.
     */
    private int backgroundIconResource;

    /**
     * Refreshes state and redraws only when initIconResourceId really replaced the layer.
     */
    public void setIconResourceId(@DrawableRes int iconId) {
        if (initIconResourceId(iconId)) {
            refreshDrawableState();
            invalidate();
        }
    }

    /**
     * Returns false only for a non-zero id equal to the current one; id 0 always installs a fresh
     * empty ColorDrawable and returns true, even when the layer is already empty.
     */
    public boolean initIconResourceId(@DrawableRes int iconId) {
        if (iconId != 0) {
            if (iconId == backgroundIconResource) {
                return false;
            }
        }

        Drawable iconDrawable = iconId != 0 ? getIconById(iconId) : new ColorDrawable();

        Drawable backgroundDrawable = getCustomBackground().findDrawableByLayerId(R.id.image_input_icon_layer);
        if (backgroundDrawable != null) {
            // Copying the old layer's state gives the new icon the right tint at once, without
            // waiting for the next drawable state change.
            iconDrawable.setState(backgroundDrawable.getState());
        }

        getCustomBackground().setDrawableByLayerId(R.id.image_input_icon_layer, iconDrawable);

        backgroundIconResource = iconId;

        return true;
    }

    private Drawable getIconById(int iconId) {

        int iconSize = getResources().getDimensionPixelOffset(R.dimen.input_icon_size);

        int disabledStateColor = getResources().getColor(R.color.disabled_input_border_color);
        int requiredStateColor = getResources().getColor(R.color.required_input_border_color);
        int defaultStateColor = getResources().getColor(R.color.normal_input_border_color);

        // A ColorStateList uses the first row that matches, so the order decides the tint:
        // required and enabled gives the required colour, enabled without required gives the
        // default colour, and every disabled state falls to the disabled colour; a state of just
        // {enabled} fails row one and matches row two.
        int[][] states = new int[][]{
                new int[]{R.attr.state_required, android.R.attr.state_enabled},
                new int[]{-R.attr.state_required, android.R.attr.state_enabled},
                new int[]{R.attr.state_required},
                StateSet.WILD_CARD
        };

        int[] colors = new int[]{
                requiredStateColor,
                defaultStateColor,
                disabledStateColor,
                disabledStateColor
        };

        ColorStateList backTintList = new ColorStateList(states, colors);

        // Get icon
        @SuppressLint("ResourceType")
        Drawable drawableIcon = ContextCompat.getDrawable(getContext(), iconId).mutate();
        // The icon is wrapped so it is sized iconSize by iconSize before the tint list is applied.
        FixedSizeDrawable fixedSizeDrawableIcon = new FixedSizeDrawable(drawableIcon.getConstantState().newDrawable(), iconSize, iconSize);
        return Tinter.tint(fixedSizeDrawableIcon, backTintList);
    }

    /**
     * A null path or the path already shown is ignored, so repeat calls do not restart the load;
     * hideImage resets the path so the same path can load again later.
     */
    public void showImage(String path) {

        if (path == null) {
            return;
        }

        if (path.equals(this.path)) {
            return;
        }

        this.path = path;

        // The icon layer stays hidden while the placeholder, error colour or image fills the view.
        showIcon(false);

        Photo photo = getPhoto(path);

        // Because this view is the listener, onLoadFailed and onResourceReady run for this
        // request; clearOnDetach clears the request when the view detaches and waitForLayout waits
        // for the view's laid-out size.
        GlideApp.with(getContext())
                .load(photo)
                .placeholder(R.color.placeholder_color)
                .error(R.color.error_color)
                .listener(this)
                .into(this)
                .clearOnDetach()
                .waitForLayout();
    }

    private Photo getPhoto(String imgFileName) {
        String thumbnailUrl = null;

        // For a remote name on s3.amazonaws.com such as .../img_orig.png the text before the first
        // "_orig" is kept, giving .../img_thumb.jpg; local files and other hosts get a null
        // thumbnail URL.
        if (!FileUtils.isLocalFile(imgFileName) && imgFileName.contains("s3.amazonaws.com") && imgFileName.contains("_orig")) {
            thumbnailUrl = imgFileName.split("_orig")[0] + "_thumb.jpg";
        }

        return new Photo(imgFileName, thumbnailUrl);
    }

    /**
     * Alpha hides or shows the icon while leaving the layer and its tint in place; 255 is fully
     * opaque and 0 invisible.
     */
    public void showIcon(boolean showIcon) {
        getCustomBackground().findDrawableByLayerId(R.id.image_input_icon_layer).setAlpha(showIcon ? 255 : 0);
        refreshDrawableState();
    }

    public void hideImage() {
        this.path = null;
        GlideApp.with(getContext()).clear(this);

        setImageDrawable(null);
        clearColorFilter();
        showIcon(true);
    }

    public void setRequired(boolean required) {
        this.required = required;
        refreshDrawableState();
    }

    protected void notifyUserInputListener() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    protected void notifyViewListener(V value) {
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    @Override
    public void onClick(View view) {

        long clickMills = System.currentTimeMillis();

        // Clicks within 500 ms of the last accepted click are dropped, and only accepted clicks
        // move lastClickMills: clicks at 0, 300 and 600 ms accept the first, drop the second and
        // accept the third.
        if (clickMills - lastClickMills < 500) {
            return;
        }

        lastClickMills = clickMills;

        onClickInternal(view);
    }

    /**
     * Empty hook called for each accepted click.
     */
    protected void onClickInternal(View view) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        // True when the state would not change. The early return keeps
        // the colour filter from being reset when nothing changes.
        boolean isStateUnchanged = enabled == isEnabled();
        if (isStateUnchanged) {
            return;
        }
        setImageEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    /**
     * Saturation 0 turns the image grey while disabled; enabling clears every colour filter on the
     * image, not only this one.
     */
    private void setImageEnabled(boolean enabled) {
        if (!enabled) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            setColorFilter(filter);
        } else {
            clearColorFilter();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one more slot in the state array, because mergeDrawableStates writes the
        // required state into free slots of it.
        extraSpace++;

        final int[] drawableState = super.onCreateDrawableState(extraSpace);

        if (needRequiredState()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        if (drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return;     // nothing to draw
        }

        Matrix matrix = getImageMatrix();
        // With no image matrix and no top or left padding the drawable is drawn directly, with no
        // rounded clip.
        if (matrix == null && getPaddingTop() == 0 && getPaddingLeft() == 0) {
            drawable.draw(canvas);
        } else {
            int saveCount = canvas.getSaveCount();
            canvas.save();

            // Content area in view-local coordinates, inset by the padding on every side.
            mDstRect.set(getPaddingLeft(), getPaddingTop(), getRight() - getLeft() - getPaddingRight(), getBottom() - getTop() - getPaddingBottom());

            mClipPath.reset();
            mClipPath.addRoundRect(mDstRect, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(mClipPath);

            // The clip is set before translating, so it is measured in view coordinates while the
            // drawable is drawn from the padded origin.
            canvas.translate(getPaddingLeft(), getPaddingTop());

            if (matrix != null) {
                canvas.concat(matrix);
            }
            drawable.draw(canvas);
            // Undoes the clip, translation and matrix together.
            canvas.restoreToCount(saveCount);
        }
    }
    /**
     * Reused on every frame rather than allocated inside onDraw.
     */
    private final RectF mDstRect = new RectF();
    private final Path mClipPath = new Path();
    private int cornerRadius = 0;

    private LayerDrawable getCustomBackground() {
        return (LayerDrawable) getBackground();
    }

    /**
     * A required view is flagged when its value is null or the empty validation returns a non-zero
     * status; a view that is not required is never flagged.
     */
    protected boolean needRequiredState() {
        if (!required) {
            return false;
        }

        if (getValue() == null) {
            return true;
        }

        int status = ValidationsFactory.empty().validate(getValue()).getStatus();
        return status != 0;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    protected SViewListener getSViewListener() {
        return sViewListener;
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        this.sButtonClickListener = listener;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
        if (e != null) {
            logRootCauses(e);
            Timber.e(e, "Load failed for: %s", o);
        } else {
            Timber.e("Load failed for: %s", o);
        }

        showIcon(false);

        // Returning false lets Glide go on to put the error drawable into this view.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
        showIcon(false);
        return false;
    }

    /**
     * Logs each root cause at info level, numbered, such as (1 of 2) and (2 of 2).
     */
    public void logRootCauses(GlideException e) {
        List<Throwable> causes = e.getRootCauses();

        for (int i = 0, causesSize = causes.size(); i < causesSize; i++) {
            Throwable cause = causes.get(i);
            Timber.i(cause, "Request failed, root cause " + "(" + (i + 1) + " of " + causesSize + ")");
        }
    }

    /**
     * Drops the listeners; the notify methods check for null, so later calls do nothing.
     */
    @Override
    public void onDestroyView() {
        setSButtonClickListener(null);
        setUserInputListener(null);
        setSViewListener(null);
    }
}
