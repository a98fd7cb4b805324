/*
 * Builds the editor's widgets in code: a toolbar that scrolls sideways, a chooser panel that holds
 * either colour swatches or width buttons, and a weighted container for the SignView. Tool buttons
 * do not create shapes. They give SignView a factory that makes a fresh tool for each touch and
 * gives it the brush colour and width current at that moment. Changing the colour or width also
 * restyles the shape selected in move mode. The options must be non-null, since the constructor
 * reads their fields.
 */
package com.solrafen.norranex.draw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.solrafen.norranex.draw.tools.ArrowTool;
import com.solrafen.norranex.draw.tools.EllipseTool;
import com.solrafen.norranex.draw.tools.LineTool;
import com.solrafen.norranex.draw.tools.PencilTool;
import com.solrafen.norranex.draw.tools.interfaces.DrawTool;
import com.solrafen.norranex.draw.tools.interfaces.HasColor;
import com.solrafen.norranex.draw.tools.interfaces.Movable;
import com.solrafen.norranex.draw.tools.interfaces.StrokeWidth;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * A drawing editor: a row of tools (pencil, line, arrow, ellipse, move), a colour and a width
 * chooser, and the page (SignView) drawn on, over an optional image.
 */
public class DrawView extends LinearLayout {

    /**
     * The swatches the colour chooser shows, from left to right.
     */
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    /**
     * The widths the width chooser offers. They are in page pixels, because shapes are drawn on
     * SignView's scaled page canvas.
     */
    private static final int[] WIDTHS = {3, 10, 20, 40};

    /**
     * The page's size (0 or less: the view's size), the toolbar's colours and the page colour.
     */
    public static class Options {
        /**
         * width and height take effect only when both are above 0: the page then keeps that size
         * and is centred. Otherwise it fills the space below the toolbar.
         */
        public int width;
        public int height;
        public int backgroundColor;
        public int foregroundColor;
        public int pageColor;
    }

    private final Options options;
    private SignView signView;
    private final LinearLayout chooserPanel;
    /**
     * Read each time a new tool is made, not when selectTool is called, so a change applies from
     * the next touch on.
     */
    private float strokeWidth = 10;
    private int brushColor = Color.BLACK;

    public DrawView(Context context, Options options) {
        super(context);
        this.options = options;
        setOrientation(VERTICAL);
        setBackgroundColor(options.backgroundColor);

        LinearLayout toolbar = new LinearLayout(context);
        addToolButton(toolbar, Utils.getLocalString("drawPencil", "Pencil"), v -> selectTool(PencilTool::new));
        addToolButton(toolbar, Utils.getLocalString("drawLine", "Line"), v -> selectTool(LineTool::new));
        addToolButton(toolbar, Utils.getLocalString("drawArrow", "Arrow"), v -> selectTool(ArrowTool::new));
        addToolButton(toolbar, Utils.getLocalString("drawEllipse", "Ellipse"), v -> selectTool(EllipseTool::new));
        // Move keeps the current tool factory and only switches how touches are handled. Drawing
        // again needs a tool button, because setToolFactory is what turns move mode off.
        addToolButton(toolbar, Utils.getLocalString("drawMove", "Move"), v -> {
            hideChooser();
            signView.setMoveMode(true);
        });
        addToolButton(toolbar, Utils.getLocalString("drawColor", "Color"), v -> showColorChooser());
        addToolButton(toolbar, Utils.getLocalString("drawWidth", "Width"), v -> showWidthChooser());
        // The scroll view lets the seven buttons run past the edge of a narrow screen.
        HorizontalScrollView toolbarScroll = new HorizontalScrollView(context);
        toolbarScroll.addView(toolbar);
        addView(toolbarScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Both choosers share this panel; each one clears it, fills it again and shows it.
        chooserPanel = new LinearLayout(context);
        chooserPanel.setVisibility(GONE);
        addView(chooserPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        FrameLayout pageContainer = new FrameLayout(context);
        signView = new SignView(context, options.width, options.height, options.pageColor);
        // With a page size, the page wraps its content and is centred, and SignView's onMeasure
        // then fits it to the container while keeping its aspect ratio. Without one, the page
        // fills the container.
        boolean pageSized = options.width > 0 && options.height > 0;
        int pageLayoutWidth = pageSized ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        int pageLayoutHeight = pageSized ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        pageContainer.addView(signView, new FrameLayout.LayoutParams(pageLayoutWidth, pageLayoutHeight, Gravity.CENTER));
        // A height of 0 with weight 1 gives the page all the space left below the toolbar and the
        // chooser.
        addView(pageContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Starts with the pencil so a first touch draws without pressing a button; this must come
        // after the SignView exists, because selectTool writes into it.
        selectTool(PencilTool::new);
    }

    /**
     * A transparent background and the foreground colour make the buttons sit on the view's
     * background colour.
     */
    private void addToolButton(LinearLayout toolbar, String title, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(title);
        button.setTextColor(options.foregroundColor);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(listener);
        toolbar.addView(button);
    }

    /**
     * Closes any open chooser; through setToolFactory it also leaves move mode and drops the
     * selection. The lambda reads brushColor and strokeWidth when it runs, at each touch down, so
     * new shapes always get the current values. A tool that implements neither interface is
     * returned as it was made.
     */
    private void selectTool(SignView.ToolFactory factory) {
        hideChooser();
        signView.setToolFactory(() -> {
            DrawTool tool = factory.createTool();
            if (tool instanceof HasColor) {
                ((HasColor) tool).setColor(brushColor);
            }
            if (tool instanceof StrokeWidth) {
                ((StrokeWidth) tool).setStrokeWidth(strokeWidth);
            }
            return tool;
        });
    }

    /**
     * Clears the panel first, so switching between the two choosers never stacks their contents.
     */
    private void showColorChooser() {
        chooserPanel.removeAllViews();
        for (int color : COLORS) {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            // color is captured on each pass of the loop, so each swatch sets its own colour and
            // then closes the panel.
            swatch.setOnClickListener(v -> {
                setBrushColor(color);
                hideChooser();
            });
            // The swatches share the row equally through weight 1, each 40dp high; the margins are
            // in raw pixels, not dp.
            LayoutParams params = new LayoutParams(0, Utils.getPixelsFromDp(getContext(), 40), 1);
            params.setMargins(4, 4, 4, 4);
            chooserPanel.addView(swatch, params);
        }
        chooserPanel.setVisibility(VISIBLE);
    }

    private void showWidthChooser() {
        chooserPanel.removeAllViews();
        for (int width : WIDTHS) {
            Button button = new Button(getContext());
            button.setText(String.valueOf(width));
            button.setOnClickListener(v -> {
                // Goes through setStrokeWidth, so the selected shape is restyled as well.
                setStrokeWidth(width);
                hideChooser();
            });
            chooserPanel.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        chooserPanel.setVisibility(VISIBLE);
    }

    /**
     * Reports whether the panel was visible before hiding it, which lets onBackPressed tell
     * whether Back did anything.
     */
    private boolean hideChooser() {
        boolean shown = chooserPanel.getVisibility() == VISIBLE;
        chooserPanel.setVisibility(GONE);
        return shown;
    }

    /**
     * Loads the image drawn over; a blank url leaves the page plain.
     */
    public void setImageUrl(String imageUrl) {
        // A null, empty or whitespace-only url returns early, so an image already shown stays.
        if (StringUtils.isBlank(imageUrl)) {
            return;
        }
        // Glide is asked for the page size when one is set, otherwise for the image's own size;
        // either way SignView stretches the bitmap over the whole page.
        boolean pageSized = options.width > 0 && options.height > 0;
        // The bitmap arrives later through the target's callbacks; until then the page shows only
        // its colour and shapes.
        GlideApp.with(getContext())
                .asBitmap()
                .load(imageUrl)
                .into(new CustomTarget<Bitmap>(pageSized ? options.width : Target.SIZE_ORIGINAL,
                        pageSized ? options.height : Target.SIZE_ORIGINAL) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        signView.setBackgroundImage(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // Glide needs the bitmap to stop being used once the target is cleared, so
                        // the page drops it.
                        signView.setBackgroundImage(null);
                    }
                });
    }

    /**
     * Sets the width of the shapes drawn next, and of the selected shape.
     */
    public void setStrokeWidth(int strokeWidth) {
        // Stored first so that tools made later get the width even when no shape is selected.
        this.strokeWidth = strokeWidth;
        Movable selected = signView.getSelected();
        // A selection that doesn't implement StrokeWidth is left alone, and no redraw is asked
        // for.
        if (selected instanceof StrokeWidth) {
            ((StrokeWidth) selected).setStrokeWidth(strokeWidth);
            signView.invalidate();
        }
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Sets the colour of the shapes drawn next, and of the selected shape.
     */
    public void setBrushColor(int brushColor) {
        // Stored first so that tools made later get the colour even when no shape is selected.
        this.brushColor = brushColor;
        Movable selected = signView.getSelected();
        // A selection that doesn't implement HasColor is left alone, and no redraw is asked for.
        if (selected instanceof HasColor) {
            ((HasColor) selected).setColor(brushColor);
            signView.invalidate();
        }
    }

    public int getBrushColor() {
        return brushColor;
    }

    public SignView getSignView() {
        return signView;
    }

    /**
     * The drawing as a bitmap of the page's size.
     */
    public Bitmap getBitmap() {
        // SignView deselects before rendering, so the selection is lost when this is called.
        return signView.getBitmap();
    }

    public void clear() {
        signView.clear();
    }

    /**
     * Counts only shapes kept in the list when a touch ended; a stroke still being drawn, or a
     * cancelled one, does not count.
     */
    public boolean hasChanges() {
        return signView.hasShapes();
    }

    /**
     * Back first closes an open chooser, then drops the selection; true when it did one of them.
     */
    public boolean onBackPressed() {
        // The || short-circuits: when a chooser was open, the selection stays until the next Back.
        return hideChooser() || signView.deselect();
    }
}
