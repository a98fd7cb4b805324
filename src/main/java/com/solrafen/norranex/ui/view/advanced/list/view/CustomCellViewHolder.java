/*
 * Builds one list cell from a configured list of controls and binds a datasource item to it. The
 * constructor locates the overlay and cell container, then lays out the controls once, recording
 * each created SView by control id in views. setValues fills those views from the item and
 * collects their values into formValue, which performCalculations, onSButtonClick and the per-view
 * CellViewSViewListener then read or update, so setValues must run first. setState shows or hides
 * the overlay's checkbox and edit and delete buttons from the cell state and the edit permissions.
 * Clicks and checkbox changes are reported to the inherited listener when one is set.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.formulas.ControlValueFormulasManager;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.ui.view.LayoutBuilder;
import com.solrafen.norranex.ui.view.SAddToFavoritesButtonView;
import com.solrafen.norranex.ui.view.SClickable;
import com.solrafen.norranex.ui.view.SDataUploadInputView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class CustomCellViewHolder extends CellViewHolder {
    /**
     * Shared template for formulas; performCalculations copies it for every run, so it is never
     * mutated by a calculation.
     */
    private ControlValueFormulasManager formulasManagerPrototype;

    private SViewFactory viewFactory;

    private List<Control> cellControls;
    private OverlayItemView overlay;
    private CheckBox overlayCheckbox;
    private FrameLayout cellLayout;
    private CellViewState state;
    private DatasourceItem item;
    public SFormValue formValue;
    /**
     * Filled by build's ViewCreatedListener and keyed by control id; formula callbacks look views
     * up here by id, and a second view with the same id replaces the first.
     */
    public Map<String, SView> views = new HashMap<>();

    public CustomCellViewHolder(SViewFactory viewFactory, List<Control> cellControls, CellViewBackgroundProvider backgroundProvider,
                                ControlValueFormulasManager formulasManagerPrototype, View itemView) {
        super(backgroundProvider, itemView);
        this.viewFactory = viewFactory;
        this.cellControls = cellControls;
        this.formulasManagerPrototype = formulasManagerPrototype;
        // findViews must run before build, because build uses cellLayout and overlayCheckbox.
        findViews();
        build();
    }

    private void findViews() {
        overlay = itemView.findViewById(R.id.overlay);
        // The checkbox is looked up inside the overlay, not the whole item view.
        overlayCheckbox = overlay.findViewById(R.id.checkbox);
        cellLayout = itemView.findViewById(R.id.cell_layout);
    }

    protected void build() {
        // FOCUS_BEFORE_DESCENDANTS lets the cell container take focus before any of its child
        // controls.
        cellLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        ViewGroup layout = NorranexApplication.getInstance().getAppModule().getLayoutBuilder().buildLayout(cellControls,
                itemView.getContext(), null, true, viewFactory, new LayoutBuilder.ViewCreatedListener() {
            @Override
            public void onViewCreated(SView view) {
                views.put(view.getControlId(), view);
            }
        });

        // The built control layout takes the place of the placeholder container in the item view.
        ViewUtils.replaceView(cellLayout, layout);

        // listener comes from the base class and may be null; clicks made while it is null are
        // dropped.
        itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(CustomCellViewHolder.this);
            }
        });
        // A CheckBox has already toggled when its click listener runs, so isChecked reports the
        // new state.
        overlayCheckbox.setOnClickListener(view -> {
            if (listener != null) {
                listener.onCheckChanged(CustomCellViewHolder.this, overlayCheckbox.isChecked());
            }
        });

        // Tapping anywhere on the overlay goes through the checkbox, so it toggles selection and
        // fires the same onCheckChanged callback.
        overlay.setOnClickListener(view -> overlayCheckbox.performClick());
    }

    @Override
    public void setValues(SFormValue formValue, int position) {
        // Kept so setState can check edit and delete permissions and onSButtonClick can reattach
        // the item to formValue.
        item = formValue.getDatasourceItem();
        // The background depends only on position; with the default provider, even rows get the
        // main color and odd rows the alternate.
        Drawable background = backgroundProvider.getBackground(position);
        ViewUtils.setBackgroundDrawable(itemView, background);

        this.formValue = formValue;

        // Driven by the configured controls; a control whose view was not created is skipped.
        for (Control control : cellControls) {
            SView v = views.get(control.getControlId());

            if (v != null) {
                // A fresh value is built from the control and item on every bind; when it is null
                // the view is not updated and keeps whatever it showed before.
                SValue value = SValueFactory.createControlValue(control, item);
                if (value == null){
                    Timber.e("Datasource value for " + control.getControlId() + " is null");
                } else {
                    v.setValue(value);
                    formValue.addControlValue(value);
                }

                if (v instanceof SClickable) {
                    ((SClickable) v).setSButtonClickListener(this);
                }

                if (v instanceof SAddToFavoritesButtonView) {
                    ((SAddToFavoritesButtonView) v).setDatasourceItem(item);
                }

                ((View) v).setTag(-1, Integer.valueOf(position));
                // A new listener is attached on every bind; it holds this holder only weakly.
                v.setSViewListener(new CellViewSViewListener(this));
            }
        }

        // Runs after every control has been bound, so refreshable views refresh with all cell
        // values already added to formValue.
        for (SView v : views.values()) {
            if (v instanceof Refreshable) {
                refreshRefreshableView(v.getControlId(), (Refreshable) v);
            }
        }
    }

    @Override
    public void performCalculations(String key) {
        // Each call builds its own manager from the prototype and the current formValue, which is
        // null until setValues has run.
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(formulasManagerPrototype, formValue);
        formulasManager.setKey(key);
        // Refreshable views are refreshed instead of given the value, and server-filtered ones are
        // skipped by refreshRefreshableView.
        formulasManager.setValueRecalculatedListener((id, value) -> {
            SView control = views.get(id);

            if (control instanceof Refreshable) {
                refreshRefreshableView(id, (Refreshable) control);
            } else if (control != null) {
                control.setValue(value);
            }
        });
        formulasManager.setEnableRecalculatedListener((id, enabled) -> {
            SView control = views.get(id);
            if (control != null) {
                control.setViewEnabled(enabled);
            }
        });
        formulasManager.setShowRecalculatedListener((id, visible) -> {
            SView control = views.get(id);
            if (control != null) {
                control.setVisible(visible);
            }
        });
        // Only data upload views take formula results; the field id comes from the config control
        // with the same id, cast to FileUploadInput.
        formulasManager.setItemListValueRecalculatedListener((id, controlFormula, formulaValue) -> {
            SView control = views.get(id);
            if (control instanceof SDataUploadInputView) {
                SDataUploadInputView dataUploadInputView = (SDataUploadInputView) control;
                String fieldId = ((FileUploadInput) NorranexApplication.getConfig().getControlById(id)).getFieldIdByFormulaField(controlFormula);
                dataUploadInputView.getValue().setFormulasFields(fieldId, formulaValue.getTextValue());
            }
        });
        // Unlike the recalculated path, a default value is set on the view and then refreshed,
        // even for server-filtered controls.
        formulasManager.setDefaultValueRecalculatedListener((id, value) -> {
            SView control = views.get(id);
            if (control != null) {
                control.setValue(value);
            }
            if (control instanceof Refreshable) {
                ((Refreshable) control).refresh();
            }
        });
        // All listeners must be registered before this call, or the results it reports are lost.
        formulasManager.recalculateAll();
    }

    /**
     * Controls that are ServerFilteredControl in the config are not refreshed here.
     */
    private void refreshRefreshableView(String id, Refreshable control) {
        Control cellControl = NorranexApplication.getConfig().getControlById(id);
        if (!(cellControl instanceof ServerFilteredControl)) {
            control.refresh();
        }
    }


    @Override
    public void setState(CellViewState state, boolean checked, CellViewAdapter.EditPermissions permissions) {
        this.state = state;
        // A null or NONE state hides the whole overlay and leaves its buttons untouched.
        if (state != null && !state.equals(CellViewState.NONE)) {
            CheckBox overlayCheckbox = overlay.findViewById(R.id.checkbox);
            if (state.isShowSelectionControl()) {
                overlayCheckbox.setChecked(checked);
                overlayCheckbox.setVisibility(View.VISIBLE);
            } else {
                overlayCheckbox.setVisibility(View.GONE);
            }
            overlay.setHighlight(state.isShowOverlay());
            View editButton = overlay.findViewById(R.id.edit_button);
            // Permissions are checked against the item from the last setValues call, so binding
            // values before state keeps them in step.
            if (permissions.isAllowItemEdit(item) && state.isShowEditControl()) {
                // The listener is replaced on every call, so repeated setState calls leave only
                // one active handler.
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onEditClick(CustomCellViewHolder.this);
                        }
                    }
                });
                editButton.setVisibility(View.VISIBLE);
            } else {
                editButton.setVisibility(View.GONE);
            }
            View deleteButton = overlay.findViewById(R.id.delete_button);
            if (permissions.isAllowItemDelete(item) && state.isShowDeleteControl()) {
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onDeleteClick(CustomCellViewHolder.this);
                        }
                    }
                });
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }

            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }
    }

    /**
     * Static and weakly referenced so a view's listener does not keep the holder alive.
     */
    private static class CellViewSViewListener implements SViewListener {

        private WeakReference<CustomCellViewHolder> viewHolderWeakReference;

        public CellViewSViewListener(CustomCellViewHolder viewHolder) {
            this.viewHolderWeakReference = new WeakReference<>(viewHolder);
        }

        @Override
        public void onValueChanged(SValue value) {
            // Once the holder has been collected, value changes are dropped.
            if(viewHolderWeakReference.get() == null) {
                return;
            }
            viewHolderWeakReference.get().formValue.addControlValue(value);
        }

        @Override
        public boolean wantReceive() {
            // Always true, so the view reports every change.
            return true;
        }
    }

    @Override
    public boolean onSButtonClick(SView v) {
        // A failure here is only logged; the click is still forwarded to the listener.
        try {
            formValue.setDatasourceItem(item);
        } catch (Exception e) {
            Timber.e(e.toString());
        }
        if (listener != null) {
            listener.onSButtonClicked(CustomCellViewHolder.this, formValue, v);
        }
        // Reports the click as handled even when no listener is set.
        return true;
    }
}
