/*
 * View and UI-thread helpers: screenshots into app storage, nested-scroll touch handling,
 * replacing a view at the same position, reflective text localization, color blending and
 * API-level dependent setters. The screenshot path comes from getScreenShotFile, and localizeView
 * takes its text from Utils.getLocalString.
 */
package com.solrafen.norranex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import com.solrafen.norranex.storage.InternalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import timber.log.Timber;

public final class ViewUtils {

    /**
     * Captures the view through its drawing cache, and the finally block turns the cache off
     * again. Returns null when no screenshot file can be obtained.
     */
    public static File makeScreenShot(final View view){
        final File screenShotPath = getScreenShotFile();
        if(null == screenShotPath){
            Timber.e("Screen shot path is nullable");
            return null;
        }
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = view.getDrawingCache();
        try {
            OutputStream out = new FileOutputStream(screenShotPath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch(IOException exception){
            Timber.e(exception, "On screnshot save");
        } finally {
            view.setDrawingCacheEnabled(false);
        }
        return screenShotPath;
    }

    /**
     * Always uses the name "screenshot.png" in the downloads storage.
     */
    public static File getScreenShotFile() {
        return InternalStorageProvider.getInstance().getAppStorage().downloads().newFile("screenshot.png");
    }

    /**
     * While a touch is down or moving, the parent may not intercept it, so this inner scrolling
     * view keeps the gesture. The block is lifted on up or cancel.
     */
    public static void processInnerScroll(View view, MotionEvent event) {
        ViewParent parent = view.getParent();
        if (parent == null) {
            return;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                parent.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                parent.requestDisallowInterceptTouchEvent(false);
                break;
        }
    }

    /**
     * The cast throws ClassCastException if the parent is not a ViewGroup.
     */
    public static ViewGroup getParent(View view) {
        return ((ViewGroup) view.getParent());
    }

    public static void removeView(View view) {
        ViewGroup parent = getParent(view);
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * Reads the index and layout params before removal, so newView takes currentView's exact slot.
     * newView is detached from any earlier parent first, because addView rejects a child that
     * already has one.
     */
    public static void replaceView(View currentView, View newView) {
        ViewGroup parent = getParent(currentView);
        if (parent == null) {
            return;
        }
        final int index = parent.indexOfChild(currentView);
        ViewGroup.LayoutParams params = currentView.getLayoutParams();
        removeView(currentView);
        removeView(newView);
        parent.addView(newView, index, params);
    }

    public static boolean isInUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static int getSelectableBackgroundResId(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        return outValue.resourceId;
    }

    @Deprecated
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        // setBackground exists only from Jelly Bean on, so older versions use the deprecated call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Uses reflection, so any view with setText(CharSequence) works. If the id is not found or the
     * method is absent, the error is logged and null or the unchanged view is returned.
     */
    public static View localizeView(View baseView, int resId, String localizationId) {
        View viewToLocalize = baseView.findViewById(resId);
        try {
            viewToLocalize.getClass().getMethod("setText", new Class[] { CharSequence.class }).invoke(viewToLocalize, Utils.getLocalString(localizationId));
        } catch (Exception e) {
            Timber.e(e);
        }
        return viewToLocalize;
    }

    /**
     * Blends color over bgColor by ratio: a red of 200 over 100 at ratio 0.25 gives 100*0.75 +
     * 200*0.25 = 125. Each channel is clamped to 0..255 for ratios outside 0..1.
     */
    public static int adjustAlpha(int color, int bgColor, float ratio) {
        float keepRatio = 1 - ratio;
        int r = (int) (Color.red(bgColor) * keepRatio + Color.red(color) * ratio);
        int g = (int) (Color.green(bgColor) * keepRatio + Color.green(color) * ratio);
        int b = (int) (Color.blue(bgColor) * keepRatio + Color.blue(color) * ratio);
        r = Math.min(255, r < 0 ? 0 : r);
        g = Math.min(255, g < 0 ? 0 : g);
        b = Math.min(255, b < 0 ? 0 : b);
        return Color.rgb(r, g, b);
    }

    public static void setVisible(View view, boolean isVisible) {
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * From Lollipop on, removes the button's state-list animator, such as the pressed elevation
     * change.
     */
    public static void clearStateListAnimator(Button button) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setStateListAnimator(null);
        }
    }

    /**
     * Rounds to the nearest pixel with Math.round.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
