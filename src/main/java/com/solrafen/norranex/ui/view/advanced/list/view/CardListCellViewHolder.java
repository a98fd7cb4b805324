/*
 * Renders one card row of an advanced list from the configured cell controls and masks or replaces
 * card fields for display. The layout is built once per holder, and each SView is indexed by
 * control id. On every bind, setValues creates a value per control from the row's DatasourceItem,
 * rewrites the Number and Brand fields, shows it, and records it in the row's SFormValue. A weakly
 * held listener merges later edits into that same form value. Taps on the row, the edit button and
 * the delete button are forwarded to the adapter's CellViewListener. The overlay is shown or
 * hidden by the CellViewState.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.HasFieldId;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.formulas.ControlValueFormulasManager;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.view.LayoutBuilder;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class CardListCellViewHolder extends CellViewHolder {

    private SViewFactory viewFactory;

    private List<Control> cellControls;

    private FrameLayout cellLayout;

    private OverlayItemView overlay;

    /**
     * SViews of the built layout keyed by control id; filled once by the ViewCreatedListener in
     * buildLayout and looked up on every bind.
     */
    public Map<String, SView> views = new HashMap<>();

    /**
     * Form value of the row currently bound; replaced on each setValues call and appended to by
     * edits.
     */
    public SFormValue formValue;

    public CardListCellViewHolder(SViewFactory factory,
                                   List<Control> cellControls,
                                   CellViewBackgroundProvider backgroundProvider,
                                   ControlValueFormulasManager formulasManagerPrototype,
                                   View view) {
        super(backgroundProvider, view);

        this.viewFactory = factory;
        this.cellControls = cellControls;

        // The overlay must be looked up before setupClickListeners, which reads its edit and
        // delete buttons.
        overlay = view.findViewById(R.id.overlay);

        // build layout
        buildLayout();
        setupClickListeners();
    }

    /**
     * Swaps the placeholder cell_layout for a layout generated from cellControls. The listener
     * records each created SView so setValues can reach it by control id.
     */
    private void buildLayout() {
        cellLayout = itemView.findViewById(R.id.cell_layout);
        // Lets the container take focus before its child controls do.
        cellLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        LayoutBuilder.ViewCreatedListener listener = new LayoutBuilder.ViewCreatedListener() {
            @Override
            public void onViewCreated(SView view) {
                views.put(view.getControlId(), view);
            }
        };

        ViewGroup layout = NorranexApplication.getInstance().getAppModule().getLayoutBuilder().buildLayout(cellControls,
                itemView.getContext(), null, true, viewFactory, listener);

        // After this call, cellLayout still refers to the placeholder view, not to the generated
        // layout that is shown.
        ViewUtils.replaceView(cellLayout, layout);
    }

    /**
     * All three handlers read the inherited listener at click time, so a listener set after
     * construction is still used. Clicks before one is set are ignored.
     */
    private void setupClickListeners() {

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(CardListCellViewHolder.this);
                }
            }
        });
        overlay.findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEditClick(CardListCellViewHolder.this);
                }
            }
        });
        overlay.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick(CardListCellViewHolder.this);
                }
            }
        });
    }

    /**
     * A control without a matching SView is skipped entirely. A control whose value comes back
     * null is only logged, so its view keeps whatever it showed for the previous row.
     */
    @Override
    public void setValues(SFormValue sFormValue, int position) {
        // find corresponding datasource item
        DatasourceItem item = sFormValue.getDatasourceItem();

        // update background based on position
        Drawable background = backgroundProvider.getBackground(position);
        // A provider may return null here, which leaves the row without a background.
        itemView.setBackground(background);

        // retain value
        formValue = sFormValue;

        // fill values
        String id;
        for (Control control : cellControls) {
            SView view = views.get(control.getControlId());
            // controls without a field id get an empty id and are not substituted
            if (control instanceof HasFieldId) {
                id = ((HasFieldId) control).getFieldId().getId();
            } else {
                id = "";
            }
            if (view != null) {
                // Built afresh from the bound item on each bind, so no value carries over between
                // the rows that reuse this holder.
                SValue value = SValueFactory.createControlValue(control, item);
                if (value == null) {
                    Timber.e("Datasource value for " + control.getControlId() + " is null");
                } else {
                    if (!id.isEmpty()) {
                        // substitute value for human readable format
                        replaceValue(value, id);
                    }
                    view.setValue(value);
                    // The displayed, rewritten value is also what goes into the row's form value,
                    // so consumers see the masked number and the icon path rather than the raw
                    // field.
                    sFormValue.addControlValue(value);
                }
                // A new listener is attached on every bind, replacing the one from the previous
                // row.
                CellViewSViewListener listener = new CellViewSViewListener(this);
                view.setSViewListener(listener);
            }
        }
    }

    /**
     * Empty ids, null values and empty text leave the value untouched. Only the field ids "Number"
     * and "Brand" are rewritten, matched exactly, and any other id passes through unchanged.
     */
    private void replaceValue(SValue value, String id) {
        String s;
        if ((id == null || id.isEmpty()) || value == null) {
            return;
        }
        s = value.getTextValue();
        if (s.isEmpty()) {
            return;
        }

        // The Brand branch casts to SImageValue, so a control bound to the Brand field must
        // produce an image value.
        if (id.equals("Number")) {
            // convert to **** **** **** 1234
            String result = prepareCardNumber(s);
            value.setTextValue(result);
        } else if (id.equals("Brand")) {
            // substitute brand icon
            String result = prepareCardBrand(s);
            ((SImageValue) value).setPath(result);
        }
    }

    /**
     * Keeps only the last four characters, whatever the input length. For example, "98765432"
     * becomes "**** **** **** 5432".
     */
    private String prepareCardNumber(String number) {
        StringBuilder sb = new StringBuilder();
        sb.append("**** **** **** ");
        sb.append(number.substring(number.length()-4));
        return sb.toString();
    }

    private String prepareCardBrand(String brand) {

        switch (brand) {
            case "Visa":
                return "drawable://" + R.drawable.card_visa;
            case "MasterCard":
                return "drawable://" + R.drawable.card_mastercard;
            case "Discover":
                return "drawable://" + R.drawable.card_discover;
            case "JCB":
                return "drawable://" + R.drawable.card_jcb;
            case "American Express":
                return "drawable://" + R.drawable.card_american_express;
            case "Diners Club":
                return "drawable://" + R.drawable.card_diners_club;
            default:
                return "drawable://" + R.drawable.card_unknown;
        }
    }

    /**
     * Static class with weak reference to prevent memory leaks
     */
    private static class CellViewSViewListener implements SViewListener {

        /**
         * Edits are merged into whichever form value the holder has bound at the moment the change
         * fires, not the one current when the listener was created.
         */
        private WeakReference<CardListCellViewHolder> viewHolderWeakReference;

        public CellViewSViewListener(CardListCellViewHolder viewHolder) {
            viewHolderWeakReference = new WeakReference<CardListCellViewHolder>(viewHolder);
        }

        @Override
        public void onValueChanged(SValue value) {
            // Once the holder has been collected, edits are dropped silently.
            if (viewHolderWeakReference.get() == null) {
                return;
            }
            viewHolderWeakReference.get().formValue.addControlValue(value);
        }

        @Override
        public boolean wantReceive() {
            return true;
        }
    }

    /**
     * Overlay visibility and highlight are decided here from the state alone. A null state is
     * treated like NONE and hides the overlay.
     */
    @Override
    public void setState(CellViewState state, boolean isSelected, CellViewAdapter.EditPermissions editPermissions) {
        if (state == null || state.equals(CellViewState.NONE)) {
            overlay.setVisibility(View.GONE);
        } else {
            // States with the overlay flag off but not equal to NONE, such as
            // TRANSPARENT_SELECTION, show the overlay without highlight.
            overlay.setHighlight(state.isShowOverlay());
            overlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void performCalculations(String controlId) {
        // do nothing
    }

    /**
     * Returning false leaves button clicks inside card cells unhandled here.
     */
    @Override
    public boolean onSButtonClick(SView view) {
        return false;
    }

}
