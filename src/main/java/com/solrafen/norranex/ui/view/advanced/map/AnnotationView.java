/*
 * Builds a small panel of form widgets inside a map annotation view and fills it from one record.
 * The constructor creates one SView per annotation control through the shared layout builder and
 * records each under its control id. setValues pushes the record's values into those views, wires
 * clicks back to this object and refreshes views that need it. It then runs the controls'
 * formulas, whose three listeners write recalculated values, enabled state and visibility back
 * into the same views map. A click is forwarded to the Listener together with the form value from
 * the latest setValues call, which is null before the first call.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.formulas.ControlValueFormulasManager;
import com.solrafen.norranex.formulas.ResultHandler;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.ui.view.LayoutBuilder;
import com.solrafen.norranex.ui.view.SAddToFavoritesButtonView;
import com.solrafen.norranex.ui.view.SButtonListener;
import com.solrafen.norranex.ui.view.SClickable;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.chart.SChartsView;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class AnnotationView implements SButtonListener {
  private List<Control> annotationControls;
  private FrameLayout containerLayout;
  /**
   * Keyed by control id and filled only by the layout builder callback; the formula listeners read
   * this same map, so a control without a built view is silently skipped everywhere.
   */
  private Map<String, SView> views = new HashMap<>();
  private SFormValue formValue;
  private Listener listener;
  private View view;
  private MapAnnotationDrawable annotationDrawable;

  public AnnotationView(List<Control> annotationControls, SViewFactory viewFactory, View view,
                        MapAnnotationDrawable annotationDrawable,
                        int annotationViewWidth, int annotationViewHeight) {
    this.annotationControls = annotationControls;
    this.view = view;
    this.annotationDrawable = annotationDrawable;
    // The container must be looked up before buildViews, which hands it to ViewUtils.replaceView
    // together with the newly built layout.
    containerLayout = (FrameLayout) view.findViewById(R.id.map_annotation_layer);
    buildViews(viewFactory);
    // getLayoutParams() must be non-null here, so the container needs layout params from the
    // inflated view, or this throws a NullPointerException.
    setContainerLayoutParams(annotationViewWidth, annotationViewHeight);
  }

  public View getView() {
    return view;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  private void buildViews(SViewFactory viewFactory) {
    ViewGroup layout = NorranexApplication.getInstance().getAppModule().getLayoutBuilder().buildLayout(annotationControls, view.getContext(), null, true, viewFactory, new LayoutBuilder.ViewCreatedListener() {
      @Override
      public void onViewCreated(SView view) {
        // If two controls share an id, the later view overwrites the earlier one in the map.
        views.put(view.getControlId(), view);
      }
    });
    ViewUtils.replaceView(containerLayout, layout);
  }

  private void setContainerLayoutParams(int width, int height) {
    containerLayout.getLayoutParams().height = height;
    containerLayout.getLayoutParams().width = width;
  }

  public void setValues(SFormValue formValue) {
    // Kept so that onSButtonClick can pass the record of the current annotation to the listener.
    this.formValue = formValue;
    for (Control control : annotationControls) {
      SView view = views.get(control.getControlId());
      if (view != null) {
        DatasourceItem datasourceItem = formValue.getDatasourceItem();
        SValue datasourceValue = SValueFactory.createControlValue(control, datasourceItem);
        // When no value can be built, the view keeps whatever it showed before and nothing is
        // added to the form value for that control.
        if (datasourceValue == null) {
          Timber.e("Datasource value for " + control.getControlId() + " is null");
        } else {
          view.setValue(datasourceValue);
          formValue.addControlValue(datasourceValue);
        }
        if (view instanceof SClickable) {
          ((SClickable) view).setSButtonClickListener(this);
        }
        if (view instanceof SAddToFavoritesButtonView) {
          ((SAddToFavoritesButtonView) view).setDatasourceItem(datasourceItem);
        }
        if (view instanceof SChartsView) {
          ((SChartsView) view).refresh();
        }
      }
    }
    // This second pass covers every built view, including any whose control id matched no entry in
    // the first loop.
    for (SView sView : views.values()) {
      if(sView instanceof Refreshable) {
        ((Refreshable) sView).refresh();
      }
    }
    // Formulas run last so they see the datasource values already added to formValue above.
    performCalculations(formValue);
  }

  private void performCalculations(SFormValue formValue) {
    // A new manager is built on every setValues call, bound to this call's form value and to the
    // shared views map.
    ControlValueFormulasManager manager = new ControlValueFormulasManager(annotationControls, formValue);
    manager.setValueRecalculatedListener(new ValueRecalculatedListener(manager, views));
    manager.setEnableRecalculatedListener(new EnableRecalculatedListener(formValue, views));
    manager.setShowRecalculatedListener(new ShowRecalculatedListener(views));
    // recalculateAll runs between setEnabled(false) and setEnabled(true), so the manager is left
    // enabled once this method returns.
    manager.setEnabled(false);
    manager.recalculateAll();
    manager.setEnabled(true);
  }


  /**
   * The drawable is updated for the new orientation and then set again as the background. Its
   * padding is copied onto the view so the content sits inside the area the drawable reports.
   */
  public void setOrientation(int orientation) {
    annotationDrawable.setOrientation(orientation);
    ViewUtils.setBackgroundDrawable(view, annotationDrawable);
    Rect padding = annotationDrawable.getPadding();
    view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
  }

  @Override
  public boolean onSButtonClick(SView button) {
    if (listener != null) {
      listener.onViewClick(button, formValue);
    }
    // The click counts as handled even when no listener is set.
    return true;
  }

  interface Listener {
    void onViewClick(SView button, SFormValue formValue);
  }

  private class ShowRecalculatedListener implements ResultHandler.OnShowRecalculatedListener {

    private final Map<String, SView> annotationViews;

    public ShowRecalculatedListener(Map<String, SView> annotationViews) {

      this.annotationViews = annotationViews;
    }

    @Override
    public void showRecalculated(String key, boolean show) {
      // Keys that have no view in the map are ignored.
      SView view = this.annotationViews.get(key);
      if (view != null) {
        view.setVisible(show);
      }
    }
  }

  private class EnableRecalculatedListener implements ResultHandler.OnEnableRecalculatedListener {
    private final SFormValue annotationFormValue;
    private final Map<String, SView> annotationViews;

    public EnableRecalculatedListener(SFormValue formValue, Map<String, SView> annotationViews) {
      this.annotationFormValue = formValue;
      this.annotationViews = annotationViews;
    }

    @Override
    public void enableRecalculated(String key, boolean enabled) {
      SValue annotationControlValue = annotationFormValue.getValueByControlId(key);
      SView view = this.annotationViews.get(key);
      // A missing view counts as visible. For example, with enabled true and the view hidden, the
      // value is disabled while the view itself is still set enabled.
      boolean isVisible = view == null || view.isVisible();
      if (annotationControlValue != null) {
        annotationControlValue.setEnabled(enabled && isVisible);
      }
      if (view != null) {
        view.setViewEnabled(enabled);
      }
    }
  }

  private class ValueRecalculatedListener implements ResultHandler.OnValueRecalculatedListener {
    private final ControlValueFormulasManager formulasManager;
    private final Map<String, SView> annotationViews;

    public ValueRecalculatedListener(ControlValueFormulasManager formulasManager, Map<String, SView> annotationViews) {
      this.formulasManager = formulasManager;
      this.annotationViews = annotationViews;
    }

    /**
     * Dependent calculations are updated before this view shows the new value; a key with no view
     * in the map is skipped here.
     */
    @Override
    public void valueRecalculated(String key, SValue value) {
      formulasManager.recalculateDependentCalc(value);
      SView view = this.annotationViews.get(key);
      if (view != null) {
        view.setValue(value);
      }
    }
  }
}
