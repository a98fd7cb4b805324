/*
 * Displays an image fetched by URL through Glide, and fills its bounds with a default-colored
 * rectangle until the bitmap arrives. A bounds change with a non-blank URL triggers loadBitmap,
 * which requests a bitmap sized to those bounds. On success, addDrawable wraps the bitmap in a
 * BitmapDrawable and the drawable invalidates itself. Alpha, color filter, tint and tint mode live
 * in the shared AsyncState, so they reach the wrapper whenever it is created and carry over to
 * copies made through getConstantState. A copy built from a state that already caches a bitmap
 * wraps it at once, and loadBitmap then never requests it again.
 */
package com.solrafen.norranex.ui.drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.TintAwareDrawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.imageloader.GlideApp;

import org.apache.commons.lang3.StringUtils;

public class AsyncDrawable extends Drawable implements Drawable.Callback, TintAwareDrawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AsyncState asyncState;
    private Drawable wrapDrawable;
    private boolean mMutated;
    private Resources mResources;

    /**
     * Used by AsyncState.newDrawable. It shares the state object, so a bitmap another instance has
     * already loaded is reused here. res may be null when the copy comes from newDrawable().
     */
    AsyncDrawable(AsyncState state, Resources res) {
        asyncState = state;
        mResources = res;
        if (state.cachedBitmap != null) {
            wrapDrawable = createWrappedDrawable(asyncState.cachedBitmap);
        }
    }

    public AsyncDrawable(String url, Resources resources) {
        mResources = resources;
        asyncState = new AsyncState(url);
    }

    void addDrawable(Bitmap bitmap) {
        asyncState.cachedBitmap = bitmap;
        wrapDrawable = createWrappedDrawable(bitmap);
    }

    /**
     * Copies this drawable's current alpha, filter, tint, tint mode, bounds, visibility and state
     * onto the wrapper, so a bitmap that arrives late looks exactly as already configured. Setting
     * this as the callback routes the wrapper's invalidations and scheduling through this
     * drawable. Recording the wrapper's constant state lets AsyncState include its changing
     * configurations.
     */
    private Drawable createWrappedDrawable(Bitmap bitmap) {
        Drawable wrap = DrawableCompat.wrap(new BitmapDrawable(mResources, bitmap));
        wrap.setCallback(this);
        wrap.setAlpha(asyncState.alpha);
        wrap.setColorFilter(asyncState.cf);
        DrawableCompat.setTintList(wrap, asyncState.tint);
        DrawableCompat.setTintMode(wrap, asyncState.tintMode);
        wrap.setBounds(getBounds());
        wrap.setVisible(isVisible(), true);
        wrap.setState(getState());
        asyncState.drawableState = wrap.getConstantState();
        return wrap;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
        unscheduleSelf(what);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (wrapDrawable == null) {
            // Placeholder before the load completes: mPaint's color is never set here, so the
            // Paint default fill is used.
            canvas.drawRect(getBounds(), mPaint);
            return;
        }
        wrapDrawable.draw(canvas);
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | asyncState.getChangingConfigurations();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // The non-short-circuit | makes super.setVisible run even when the wrapper reports a
        // change. The result is true if either of them changed.
        return (wrapDrawable != null && wrapDrawable.setVisible(visible, restart)) |
                super.setVisible(visible, restart);
    }

    @Override
    public void setAlpha(int alpha) {
        asyncState.alpha = alpha;
        if (wrapDrawable != null) {
            wrapDrawable.setAlpha(alpha);
        }
    }
    @Override
    public int getAlpha() {
        return asyncState.alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        asyncState.cf = colorFilter;
        if (wrapDrawable != null) {
            wrapDrawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public void setTintList(ColorStateList tint) {
        asyncState.tint = tint;
        if (wrapDrawable != null) {
            DrawableCompat.setTintList(wrapDrawable, tint);
        }
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        asyncState.tintMode = tintMode;
        if (wrapDrawable != null) {
            DrawableCompat.setTintMode(wrapDrawable, tintMode);
        }
    }

    @Override
    public int getOpacity() {
        return wrapDrawable != null ? PixelFormat.TRANSLUCENT : PixelFormat.TRANSPARENT;
    }

    @Override
    public boolean isStateful() {
        // Statefulness depends only on the tint: a null or non-stateful tint makes this report
        // false.
        return asyncState.tint != null && asyncState.tint.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        if (wrapDrawable != null && wrapDrawable.isStateful()) {
            boolean changed = wrapDrawable.setState(state);
            // This branch requires a wrapper, so loadBitmap does nothing inside onBoundsChange
            // here. Rerunning it only reapplies the current bounds to the wrapper.
            if (changed) {
                onBoundsChange(getBounds());
            }
            return changed;
        }
        return false;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // loadBitmap returns at once after a bitmap is wrapped. After the first result, later
        // bounds changes only resize the wrapper.
        if (StringUtils.isNotBlank(asyncState.url)) {
            loadBitmap(bounds);
        }
        if (wrapDrawable != null) {
            wrapDrawable.setBounds(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return wrapDrawable != null ? wrapDrawable.getIntrinsicWidth() : super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrapDrawable != null ? wrapDrawable.getIntrinsicHeight() : super.getIntrinsicHeight();
    }

    private void loadBitmap(Rect rect) {
        if (wrapDrawable == null) {
            // The target size is the bounds' width and height. For example, bounds (10,20,110,70)
            // request a 100x50 bitmap, scaled with fitCenter. When the result arrives, addDrawable
            // stores it in the shared state so copies can reuse it, and invalidateSelf triggers a
            // redraw.
            GlideApp.with(NorranexApplication.getContext())
                    .asBitmap()
                    .load(asyncState.url)
                    .fitCenter()
                    .into(new SimpleTarget<Bitmap>(rect.right - rect.left, rect.bottom - rect.top) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            addDrawable(resource);
                            invalidateSelf();
                        }
                    });
        }
    }

    @NonNull
    @Override
    public Drawable.ConstantState getConstantState() {
        // Returns the shared state itself, not a copy. Every instance created from it reads and
        // writes the same alpha, tint, filter, URL and cached bitmap.
        return asyncState;
    }

    @NonNull
    @Override
    public Drawable mutate() {
        // Runs at most once per instance. It mutates the wrapper and records the wrapper's new
        // constant state. The AsyncState object itself is kept, so instances still share it.
        if (!mMutated && super.mutate() == this) {
            if(wrapDrawable != null) {
                wrapDrawable.mutate();
            }
            if (asyncState != null) {
                asyncState.drawableState = wrapDrawable != null ? wrapDrawable.getConstantState() : null;
            }
            mMutated = true;
        }
        return this;
    }

    /**
     * Holds the settings and the loaded bitmap shared by all drawables built from it. Both
     * newDrawable variants hand this same object to the package constructor.
     */
    static class AsyncState extends Drawable.ConstantState {

        private static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

        int mChangingConfigurations;

        ColorFilter cf;
        ColorStateList tint = null;
        PorterDuff.Mode tintMode = DEFAULT_TINT_MODE;
        /**
         * 255 is fully opaque, the starting alpha applied to each wrapper.
         */
        int alpha = 255;

        String url;
        Bitmap cachedBitmap;
        Drawable.ConstantState drawableState;

        AsyncState(String url) {
            this.url = url;
        }

        @Override
        @NonNull
        public Drawable newDrawable() {
            return new AsyncDrawable(this, null);
        }

        @Override
        @NonNull
        public Drawable newDrawable(@Nullable Resources res) {
            return new AsyncDrawable(this, res);
        }

        @Override
        public int getChangingConfigurations() {
            // Combines this state's own flags with those of the wrapped bitmap drawable's state,
            // which createWrappedDrawable and mutate keep up to date.
            return mChangingConfigurations | (drawableState != null ? drawableState.getChangingConfigurations() : 0);
        }
    }
}
