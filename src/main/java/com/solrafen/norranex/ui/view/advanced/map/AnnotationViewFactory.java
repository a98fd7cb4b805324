/*
 * Turns an advanced map control's annotation settings into AnnotationViews. The constructor works
 * out the panel size in pixels, reads the annotation controls and builds one MapAnnotationDrawable
 * from the theme background colour, a 10 dp corner radius and a 5 dp tail height. create() passes
 * these same values and the same listener to every new AnnotationView, so all of them share that
 * single drawable instance and each setOrientation call changes it for all of them.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.view.SViewFactory;

import java.util.List;

public class AnnotationViewFactory {
  private MapAnnotationDrawable annotationDrawable;
  private List<Control> annotationControls;
  private SViewFactory viewFactory;
  private AnnotationView.Listener listener;
  private int annotationViewHeight;
  private int annotationViewWidth;
  private Context context;

  public AnnotationViewFactory(Context context, AdvancedMapControl control, Config config, SViewFactory viewFactory, AnnotationView.Listener listener) {
    // The context must be a NorranexContext or this cast fails; annotation sizes from the control
    // are multiplied by its scale and truncated, for example 150 × 1.5 gives 225 px.
    final double scaleFactor = ((NorranexContext) context).getNorranexResources().getScale();
    annotationViewHeight = (int) (control.getAnnotationHeight() * scaleFactor);
    annotationViewWidth = (int) (control.getAnnotationWidth() * scaleFactor);
    annotationControls = control.getAnnotationControls();
    this.viewFactory = viewFactory;
    this.listener = listener;
    this.context = context;

    final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    // applyDimension turns dp into pixels using the display density, and the cast truncates. At
    // density 2.0 this gives 20 px for the radius and 10 px for the tail.
    final int borderRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, displayMetrics);
    final int tailHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, displayMetrics);

    final int backgroundColor = config.getAppTheme().getBackgroundColor();
    annotationDrawable = new MapAnnotationDrawable(backgroundColor, borderRadius, tailHeight);
  }

  public AnnotationView create(View view) {
    // The listener is attached after construction, so clicks before this line would reach no
    // listener.
    AnnotationView annotationView = new AnnotationView(annotationControls, viewFactory, view, annotationDrawable, annotationViewWidth, annotationViewHeight);
    annotationView.setListener(listener);
    return annotationView;
  }
}
