/*
 * Shows a popup row of actions next to a point on screen, with a triangular arrow that points at
 * that point. setActions fills the container with one tappable item per action, and a tap waits
 * 300 ms, dismisses the popup and then runs the action. showAtLocation decides whether the popup
 * fits above the point and shows the arrow panel on the matching side. It then clamps the popup
 * horizontally to the screen and moves the arrow so it still sits at the requested x. The context
 * must be an Activity, since the screen width is read from its window manager.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.ui.view.PDFForms.actions.MenuAction;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

final class PdfFieldsToolbarWindow extends PopupWindow {
    private ViewGroup topPanel;
    private ViewGroup bottomPanel;
    private ViewGroup itemsContainer;
    private List<MenuAction> actions;
    private Context context;

    public PdfFieldsToolbarWindow(Context context) {
        super(context);
        // init runs before the context field is assigned and uses only its parameter.
        init(context);
        this.context = context;
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.pdf_fields_toolbar, null);
        setContentView(rootView);
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topPanel = (ViewGroup)rootView.findViewById(R.id.top_panel);
        bottomPanel = (ViewGroup)rootView.findViewById(R.id.bottom_panel);
        itemsContainer = (ViewGroup)rootView.findViewById(R.id.items_container);
        ViewGroup itemsContainerWrapper = (ViewGroup)rootView.findViewById(R.id.items_container_wrapper);
        setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
    }

    /**
     * Builds a filled 20 by 20 triangle in the toolbar background colour. With upArrow true, the
     * flat side is at the top and the tip at the bottom centre, so it points down; with false it
     * points up.
     */
    private Drawable getBalloonDrawable(boolean upArrow) {
        Path arrowPath = new Path();
        final int arrowWidth = 20;
        final int arrowHeight = 20;
        if(upArrow) {
            arrowPath.moveTo(0, 0);
            arrowPath.lineTo(arrowWidth, 0);
            arrowPath.lineTo(arrowWidth / 2, arrowHeight);
            arrowPath.lineTo(0, 0);
        } else {
            arrowPath.moveTo(0, arrowHeight);
            arrowPath.lineTo(arrowWidth, arrowHeight);
            arrowPath.lineTo(arrowWidth / 2, 0);
            arrowPath.lineTo(0, arrowHeight);
        }
        ShapeDrawable arrowDrawable = new ShapeDrawable(new PathShape(arrowPath, arrowWidth, arrowHeight));
        arrowDrawable.setIntrinsicHeight(arrowHeight);
        arrowDrawable.setIntrinsicWidth(arrowWidth);
        arrowDrawable.getPaint().setColor(context.getResources().getColor(R.color.pdf_fields_toolbar_background));
        arrowDrawable.getPaint().setStyle(Paint.Style.FILL);
        return arrowDrawable;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getContentView().getLayoutParams();
        int[] parentLocation = new int[2];
        parent.getLocationOnScreen(parentLocation);
        // An unspecified measure gives the content's natural size before it is placed.
        getContentView().measure(0, 0);
        // When the popup fits above the point, it is shifted up and the arrow is drawn below it
        boolean fitsAbove = y - getContentView().getMeasuredHeight() >= parentLocation[1];
        Drawable balloonDrawable = getBalloonDrawable(fitsAbove);
        // The arrow goes into the panel on the side that faces the point; the other panel is
        // hidden so it takes no space.
        ViewGroup balloonView = fitsAbove ? bottomPanel : topPanel;
        ViewGroup nullArrowView = fitsAbove ? topPanel : bottomPanel;
        balloonView.setVisibility(View.VISIBLE);
        nullArrowView.setVisibility(View.GONE);
        ViewUtils.setBackgroundDrawable(balloonView, balloonDrawable);
        // Measured again because showing and hiding the panels changed the content height.
        getContentView().measure(0, 0);
        if(fitsAbove) {
            // Shifting up by the full height puts the popup's bottom edge, where the arrow is, at
            // y.
            y -= getContentView().getMeasuredHeight();
        }
        int width = getContentView().getMeasuredWidth();
        int maxWidth = getScreenWidth();
        // Centres the popup on x and then clamps it to the screen: width 300 on a 1080-wide screen
        // with x 1000 gives left 850, which is clamped to 780.
        int left = x - width / 2;
        if(left < 0) {
            left = 0;
        }
        if(left + width > maxWidth) {
            left = maxWidth - width;
        }
        LinearLayout.LayoutParams balloonViewLayoutParams = new LinearLayout.LayoutParams(balloonDrawable.getIntrinsicWidth(),
                balloonDrawable.getIntrinsicHeight());
        // The arrow's left edge is placed at x relative to the popup, so it follows the clamping;
        // in the example above it is 1000 - 780 = 220.
        balloonViewLayoutParams.leftMargin = x - left;
        balloonView.setLayoutParams(balloonViewLayoutParams);
        // The clamped left replaces x, and gravity is passed on unchanged.
        super.showAtLocation(parent, gravity, left, y);
    }

    public void setActions(List<MenuAction> actions) {
        // The list is copied, so later changes to the caller's list do not affect these items, and
        // earlier items are removed first, so each call replaces the whole row.
        this.actions = new ArrayList<>(actions);
        itemsContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(context);
        final int itemBackground = ViewUtils.getSelectableBackgroundResId(context);
        for(final MenuAction action : this.actions) {
            ViewGroup item = (ViewGroup)inflater.inflate(R.layout.pdf_toolbar_field_layout, itemsContainer, false);
            ImageView iconView = (ImageView)item.findViewById(R.id.field_icon);
            TextView titleView = (TextView)item.findViewById(R.id.field_title);
            // An icon id of 0 leaves the icon view without an image.
            if(action.getIcon() != 0) {
                iconView.setImageResource(action.getIcon());
            }
            titleView.setText(action.toString());
            titleView.setTextColor(context.getResources().getColor(android.R.color.white));
            iconView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            // Each item fills its grid cell horizontally and is centred vertically.
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.setGravity(Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL);
            item.setLayoutParams(layoutParams);
            item.setBackgroundResource(itemBackground);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action runs 300 ms after the tap, and only after the popup has been
                    // dismissed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PdfFieldsToolbarWindow.this.dismiss();
                            action.run();
                        }
                    }, 300);
                }
            });
            itemsContainer.addView(item);
        }
    }

    /**
     * Requires context to be an Activity; any other context makes the cast fail.
     */
    private int getScreenWidth() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }
}
