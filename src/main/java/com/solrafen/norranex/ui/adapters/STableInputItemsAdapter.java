/*
 * Backs a list of table rows, each one an SFormValue, and builds or reuses an ItemViewHolder for
 * each row in getView. The holder is a CustomItemView when the table config has cell controls and
 * a SimpleItemView otherwise. Binding a holder runs ControlValueFormulasManager over the row value
 * so calculated fields are filled in before display. Custom rows then copy values into their cell
 * views, while simple rows show the value's text and its first photo. Delete, edit and
 * value-updated callbacks are wired on every bind and lead back to the owning STableInputView and
 * to the optional SViewListener.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.formulas.ControlValueFormulasManager;
import com.solrafen.norranex.formulas.ResultHandler;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.navigation.NavigationAction;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.NorranexContext;
import com.solrafen.norranex.ui.view.LayoutBuilder;
import com.solrafen.norranex.ui.view.SImageView;
import com.solrafen.norranex.ui.view.STableInputView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.TableInputItemView;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;
import com.solrafen.norranex.values.SVideoValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class STableInputItemsAdapter extends BaseAdapter {

    /**
     * Writes each recalculated cell value into the row's form value. When the control already has
     * a value, only its text and empty flag are copied onto that object; otherwise the
     * recalculated object itself is stored. In both cases it is passed to addControlValue.
     */
    private static class RecalculateListener implements ResultHandler.OnValueRecalculatedListener {

        private SFormValue formValue;

        private RecalculateListener(SFormValue formValue) {
            this.formValue = formValue;
        }

        @Override
        public void valueRecalculated(String controlId, SValue v) {
            // Lookup is by the recalculated control id, so a cell formula result lands under the
            // cell control's own id.
            SValue svalue = formValue.getValueByControlId(controlId);
            if (svalue != null) {
                svalue.setTextValue(v.getTextValue());
            } else {
                svalue = v;
            }
            svalue.setEmpty(v.isEmpty());
            formValue.addControlValue(svalue);
        }

        public SFormValue getFormValue() {
            return formValue;
        }
    }

    /**
     * Handles recalculations of detail controls, and only for values the row already holds. It
     * copies text and empty flag, lets the subclass refresh its view through update, then
     * recalculates dependents so a chain of formulas spreads through the row. A value the row
     * lacks is only logged and never added.
     */
    private abstract static class DetailControlsRecalculateListener implements ResultHandler.OnValueRecalculatedListener {

        private SFormValue formValue;
        private ControlValueFormulasManager formulasManager;

        public DetailControlsRecalculateListener(SFormValue formValue, ControlValueFormulasManager formulasManager) {
            this.formValue = formValue;
            this.formulasManager = formulasManager;
        }

        @Override
        public void valueRecalculated(String controlId, SValue v) {
            SValue svalue = formValue.getValueByControlId(controlId);
            if (svalue != null) {
                svalue.setTextValue(v.getTextValue());
                svalue.setEmpty(v.isEmpty());
                // The view is refreshed before dependents are recalculated, so each value in a
                // chain reaches the UI as it settles.
                update(svalue.getControlId(), svalue);
                formulasManager.recalculateDependentCalc(svalue);
            } else {
                Timber.e("SValue for recalculated control is null: " + controlId + " = " + v);
            }
        }

        protected abstract void update(String controlId, SValue value);

    }

    /**
     * Generic simple item view holder for list items.
     */
    public abstract static class ItemViewHolder {

        /**
         * Static, so all holders share one value, and every holder constructor overwrites it with
         * the configured text size; SimpleItemView.init reads it after the super constructor has
         * set it.
         */
        protected static int fontSize;

        protected int position;
        protected SFormValue formValue;

        private final ImageView deleteButton;
        private final ImageView editButton;
        protected TableInputItemView itemView;
        private ItemViewHolder.OnDeleteListener onDeleteListener;
        private ItemViewHolder.OnEditListener onEditListener;
        private ItemViewHolder.OnValueUpdatedListener onValueUpdatedListener;

        private TableInput tableControl;

        public ItemViewHolder(TableInputItemView itemView, TableInput tableControl) {
            this.itemView = itemView;
            this.tableControl = tableControl;

            deleteButton = itemView.getDeleteButton();
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onDeleteListener != null) {
                        // The position comes from the last bind, so a recycled holder reports the
                        // row it currently shows, not the one it was created for.
                        onDeleteListener.onDelete(getPosition());
                    }
                }
            });

            editButton = itemView.getEditButton();
            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onEditListener != null) {
                        onEditListener.onEdit(getFormValue(), getPosition());
                    }
                }
            });

            Config config = NorranexApplication.getConfig();
            // The cast requires the item view's context to be a NorranexContext; any other context
            // throws ClassCastException here.
            fontSize = (int) ((NorranexContext) itemView.getContext()).getNorranexResources().getFontSize(config.getInitTextSize());

        }

        /**
         * Subclasses call this first so getFormValue and getPosition are current before they run
         * formulas or fill views.
         */
        public void bind(SFormValue formValue, int position) {
            this.formValue = formValue;
            this.position = position;
        }

        /**
         * Enable/disable item view
         *
         * @param isEnabled
         */
        public abstract void setEnabled(boolean isEnabled);

        protected SFormValue getFormValue() {
            return formValue;
        }

        protected int getPosition() {
            return position;
        }

        protected TableInput getTableControl() {
            return tableControl;
        }

        public ViewGroup getItemView() {
            return itemView;
        }

        /**
         * Setup table item delete listener
         *
         * @param onDeleteListener
         */
        public void setOnDeleteListener(ItemViewHolder.OnDeleteListener onDeleteListener) {
            this.onDeleteListener = onDeleteListener;
        }

        /**
         * Setup table item edit listener
         *
         * @param onEditListener
         */
        public void setOnEditListener(ItemViewHolder.OnEditListener onEditListener) {
            this.onEditListener = onEditListener;
        }

        /**
         * Setup table item valueUpdated listener
         *
         * @param onValueUpdatedListener
         */
        public void setOnValueUpdatedListener(ItemViewHolder.OnValueUpdatedListener onValueUpdatedListener) {
            this.onValueUpdatedListener = onValueUpdatedListener;
        }

        /**
         * Call event when value updated for table input item
         */
        protected void valueUpdated() {
            if (this.onValueUpdatedListener != null) {
                onValueUpdatedListener.onValueUpdated();
            }
        }

        /**
         * Table item delete listener
         */
        public interface OnDeleteListener {

            void onDelete(int position);
        }

        /**
         * Table item edit listener
         */
        public interface OnEditListener {

            void onEdit(SFormValue formValue, int position);
        }

        /**
         * Table item ValueUpdated Listener
         */
        public interface OnValueUpdatedListener {

            void onValueUpdated();
        }

    }

    /**
     * CustomItemView for TableInput that use custom list children layout
     */
    private static class CustomItemView extends ItemViewHolder {

        /**
         * Built once when the class loads, from the app theme; bind takes a new drawable from each
         * constant state so every row gets its own instance.
         */
        private static final ColorDrawable firstGradientDrawable = new ColorDrawable(NorranexApplication.getAppTheme().getListBackgroundColor());
        private static final ColorDrawable secondGradientDrawable = new ColorDrawable(NorranexApplication.getAppTheme().getListAltBackgroundColor());

        /**
         * Both formula managers are replaced on every bind and refer to the row value bound last.
         */
        private ControlValueFormulasManager detailViewFormulasManager;
        private ControlValueFormulasManager cellViewFormulasManager;
        private List<Control> cellControls;
        /**
         * Maps cell control id to its view; filled once by init, and only for controls the layout
         * builder made views for.
         */
        private Map<String, SView> cellViews = new HashMap<>();
        private SViewFactory viewFactory;

        public CustomItemView(TableInputItemView itemView, SViewFactory viewFactory, TableInput tableInput, List<Control> cellControls) {
            super(itemView, tableInput);
            this.cellControls = cellControls;
            this.viewFactory = viewFactory;
            init();
        }

        @Override
        public void bind(SFormValue formValue, int position) {
            super.bind(formValue, position);

            // Rows alternate backgrounds by parity: positions 0, 2 and 4 use the list color,
            // positions 1 and 3 the alternate color.
            if (position % 2 == 0) {
                //Even positions
                ViewUtils.setBackgroundDrawable(itemView, firstGradientDrawable.getConstantState().newDrawable());
            } else {
                //Odd positions
                ViewUtils.setBackgroundDrawable(itemView, secondGradientDrawable.getConstantState().newDrawable());
            }

            // Disabling the previous managers and dropping their listeners stops a recycled
            // holder's earlier row from pushing recalculated values into cell views that now show
            // another row.
            clearFormulasManager(detailViewFormulasManager);
            clearFormulasManager(cellViewFormulasManager);

            //Recalculate all control formulas for Detail values
            detailViewFormulasManager = new ControlValueFormulasManager(getTableControl().getControls(), formValue);
            detailViewFormulasManager.setNotRecalculateParent(true);
            detailViewFormulasManager.setEnabled(true);
            detailViewFormulasManager.setValueRecalculatedListener(new DetailControlsRecalculateListener(formValue, detailViewFormulasManager) {
                @Override
                protected void update(String controlId, SValue value) {
                    //Update CellViews after each recalculation
                    updateCellViewFromDetail(controlId, value);
                }

            });
            detailViewFormulasManager.recalculateAll();


            // A second pass runs over the cell controls themselves, and its listener adds their
            // results to the same row value.
            cellViewFormulasManager = new ControlValueFormulasManager(cellControls, formValue);
            cellViewFormulasManager.setNotRecalculateParent(true);
            RecalculateListener recalculateListener = new RecalculateListener(formValue);
            cellViewFormulasManager.setValueRecalculatedListener(recalculateListener);
            cellViewFormulasManager.recalculateAll();
            // This is the same object as formValue, now also holding the cell formula results.
            SFormValue cellViewFormValue = recalculateListener.getFormValue();


            // Cell controls with no entry in cellViews are skipped, so only value-bearing views
            // get filled.
            for (Control control : cellControls) {
                SView sView = cellViews.get(control.getControlId());
                if (sView == null) {
                    //skip static labels or other views without values
                    continue;
                }

                SValue svalue = null;
                String tableInputId = control.getTableInputId();
                // The reserved id "_dontuse_" is treated the same as having no mapping; a mapped
                // cell reads the detail value stored under the mapped id.
                if (tableInputId != null && !"_dontuse_".equals(tableInputId)) {
                    //If cell has mapped value in detail form - process this value
                    svalue = cellViewFormValue.getValueByControlId(tableInputId);
                } else {
                    //If cell isn't mapped to detail form - create empty control value
                    svalue = SValueFactory.createControlValue(control, null);
                }
                // A mapped id with no value in the form shows an empty value made from the cell's
                // own control.
                if (svalue == null) {
                    svalue = SValueFactory.createControlValue(control, null);
                }
                if (svalue != null) {
                    // The view always receives a converted or cloned value, never the row's own
                    // value object.
                    sView.setValue(createCellViewValue(svalue, sView));
                }
            }
        }

        /**
         * Adapts a row value for display in a cell view. For an image view, a video becomes an
         * image value holding its thumbnail path, marked empty when that path is blank. A location
         * with no path first gets a default-size map image URL written into the location value
         * itself, so the row keeps that path. Any other value, or any value for another kind of
         * view, is cloned under the same control id.
         */
        private SValue createCellViewValue(SValue value, SView sView) {

            if (value instanceof SVideoValue && sView instanceof SImageView) {
                SImageValue imageValue = new SImageValue(value.getControlId());
                imageValue.setPath(((SVideoValue) value).getThumbnail());
                imageValue.setEnabled(value.isEnabled());
                imageValue.setEmpty(StringUtils.isBlank(imageValue.getPath()));
                return imageValue;
            } else if (value instanceof SLocationValue && sView instanceof SImageView) {
                // It is map view
                SLocationValue locationValue = (SLocationValue) value;
                if (StringUtils.isEmpty(locationValue.getPath())) {
                    locationValue.setPath(LocationUtils.getMapImageUrlDefaultSize(locationValue.getLatitude(), locationValue.getLongitude()));
                }
            }
            return value.clone(value.getControlId());
        }

        /**
         * Builds the cell layout once per holder from the cell controls and records each created
         * SView by control id, then puts it in place of the item view's children container. bind
         * relies on cellViews being filled here.
         */
        private void init() {

            ViewGroup rootView = NorranexApplication.getInstance().getAppModule().getLayoutBuilder()
                    .buildLayout(cellControls, itemView.getContext(),
                            null,
                            true,
                            viewFactory,
                            new LayoutBuilder.ViewCreatedListener() {
                                @Override
                                public void onViewCreated(SView sView) {
                                    cellViews.put(sView.getControlId(),
                                            sView);
                                }
                            }
                    );
            ViewGroup parentLayout = itemView.findViewById(R.id.table_input_item_layout_children);

            ViewUtils.replaceView(parentLayout, rootView);
            itemView.requestLayout();

        }

        /**
         * Finds the first cell control whose tableInputId equals the detail control id and shows a
         * copy of the detail value in that cell's view. The break means only that first match is
         * updated. valueUpdated fires only when the view exists, and the loop still stops when it
         * does not.
         */
        private void updateCellViewFromDetail(String detailViewControlId, SValue detailViewValue) {
            for (Control control : cellControls) {
                if (detailViewControlId.equals(control.getTableInputId())) {
                    SView sView = cellViews.get(control.getControlId());
                    if (sView != null) {
                        //Set copy value of view
                        sView.setValue(createCellViewValue(detailViewValue, sView));
                        valueUpdated();
                    }
                    break;
                }
            }
        }

        /**
         * Null on a holder's first bind, when no manager exists yet.
         */
        private void clearFormulasManager(ControlValueFormulasManager fManager) {
            if (fManager != null) {
                Timber.d("Destroy formulas manager");

                fManager.setEnabled(false);
                fManager.setValueRecalculatedListener(null);
            }
        }

        /**
         * Custom rows ignore the adapter's enabled state.
         */
        public void setEnabled(boolean isEnabled) {
        }
    }

    /**
     * SimpleItemView for TableInput that use simple list children layout
     */
    public static class SimpleItemView extends ItemViewHolder {

        /**
         * Formula controls run on each bind; here the table's own controls, as passed in by the
         * adapter.
         */
        private List<Control> controls;
        private TextView textView;
        private ImageView imgItemPhoto;

        public SimpleItemView(TableInputItemView itemView, TableInput tableInput, List<Control> controls) {
            super(itemView, tableInput);
            this.controls = controls;
            init();
        }

        /**
         * Inflates the simple row layout once per holder, styles its text black with the app
         * typeface and the shared pixel font size, then puts it in place of the children
         * container.
         */
        private void init() {

            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());

            View rootView = inflater.inflate(
                    R.layout.table_input_simple_item_children,
                    null);

            imgItemPhoto = rootView.findViewById(R.id.img_item_photo);

            textView = rootView.findViewById(R.id.txt_item_text);
            textView.setTextColor(Color.BLACK);
            textView.setTypeface(StylingUtils.getAppTypeFace());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            ViewGroup parentLayout = itemView.findViewById(R.id.table_input_item_layout_children);
            ViewUtils.replaceView(parentLayout, rootView);
        }

        private void updateText() {
            // The row is shown as the form value's own string form. Every refresh also tells the
            // value-updated listener.
            textView.setText(formValue.toString());
            valueUpdated();
        }

        @Override
        public void bind(final SFormValue formValue, int position) {
            super.bind(formValue, position);

            List<String> imageUrls = new ArrayList<>();

            // Collects photo paths that are not blank and whose control, found by id in the app
            // config, is a FormInput; only the first one collected is displayed.
            for (SValue value : formValue.getValues()) {
                if (value instanceof SImageValue) {
                    String url = ((SImageValue) value).getPath();
                    Control control = NorranexApplication.getConfig().getControlById(value.getControlId());
                    // Control with photo can be replaced to text description from parent control. Skip this case render photo.
                    if (StringUtils.isNotBlank(url) && (control instanceof FormInput)) {
                        imageUrls.add(url);
                    }
                }
            }

            if (imageUrls.isEmpty()) {
                // With no photo the image view is GONE, so it takes no space in the row.
                imgItemPhoto.setVisibility(View.GONE);
            } else {
                imgItemPhoto.setVisibility(View.VISIBLE);
                String imageUrl = imageUrls.get(0);
                // Glide skips both disk and memory caches here, so each bind loads the image again
                // from its path.
                GlideApp.with(itemView)
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(imgItemPhoto);
            }

            ControlValueFormulasManager fManager = new ControlValueFormulasManager(controls, formValue);
            fManager.setNotRecalculateParent(true);
            fManager.setEnabled(true);
            // Any recalculated detail value refreshes the row text.
            fManager.setValueRecalculatedListener(new DetailControlsRecalculateListener(formValue, fManager) {
                @Override
                protected void update(String controlId, SValue value) {
                    updateText();
                }
            });
            fManager.recalculateAll();
            // Refreshes the text once more after recalculation, so it shows even when no formula
            // produced a value.
            updateText();
        }

        @Override
        public void setEnabled(boolean isEnabled) {
            textView.setEnabled(isEnabled);
        }

    }


    private final Context context;
    private SViewFactory viewFactory;
    /**
     * Owned by the adapter and never replaced; setValues clears and refills it.
     */
    private final List<SFormValue> values;
    private final TableInput tableInputControl;
    /**
     * Holds the table's current value, which delete and edit read and update.
     */
    private final STableInputView tableInputView;
    private SViewListener sViewListener = null;
    private boolean viewsAreEnabled = true;

    /**
     * Constructs new STableInputItemsAdapter.
     *
     * @param context
     */
    public STableInputItemsAdapter(Context context, STableInputView stableInputView, TableInput tableInputControl) {
        Timber.d("Create table input adapter");
        this.tableInputControl = tableInputControl;
        this.context = context;
        this.tableInputView = stableInputView;
        this.viewFactory = new SViewFactory(context, NewNorranexRequestor.getSharedInstance());
        this.values = new ArrayList<>();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types split by row parity, so ListView hands getView a recycled row of the same
        // parity, since getItemViewType gives 0 for even and 1 for odd positions, e.g. 5 gives 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position % 2;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public SFormValue getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        SFormValue item = getItem(position);
        // A null row gets an empty layout with no holder tag, so it can never be reused as a
        // holder.
        if (item == null) {
            view = inflater.inflate(R.layout.empty_layout, parent, false);
            view.setEnabled(isViewsAreEnabled());
            return view;
        }
        ItemViewHolder holder = null;
        if (convertView != null) {
            Timber.d("Get existing viewholder for position: " + position);
            // The holder is stored under tag key -2 when the row is built below and read back
            // here; both places must use the same key. A recycled empty row for a null item
            // carries no holder, so a new one is built for it.
            holder = (ItemViewHolder) convertView.getTag(-2);
        }
        if (holder == null) {
            Timber.d("Create viewholder for position: " + position);

            TableInputItemView itemView = new TableInputItemView(context);
            ViewGroup.LayoutParams params = itemView.getLayoutParams();

            //Apply filling cell height from config
            int cellHeight = tableInputControl.getCellHeight();
            // A cell height of -1 leaves the default height; any other value is scaled by the
            // resource scale, e.g. 50 at scale 2.0 gives 100 px.
            if (cellHeight != -1) {
                params.height = (int) (cellHeight * ((NorranexContext) context).getNorranexResources().getScale());
            }

            itemView.setLayoutParams(params);

            // If the list of cellControls exists, use a different layout so that the elements can be moved around and/or hidden.
            List<Control> cellControls = tableInputControl.getCellControls();
            if (cellControls != null) {
                holder = new CustomItemView(itemView, viewFactory, tableInputControl, cellControls);
            } else {
                holder = new SimpleItemView(itemView, tableInputControl, tableInputControl.getControls());
            }
        }

        // Runs for new and recycled holders alike, and the three listeners below are replaced on
        // every call.
        holder.bind(item, position);
        holder.setOnDeleteListener(new ItemViewHolder.OnDeleteListener() {

            @Override
            public void onDelete(int position) {
                // Deletes the row from the adapter's list and from the table view's value at the
                // same position, writes that value back, then reports user input.
                remove(position);
                STableInputValue tableInputValue = tableInputView.getValue();
                tableInputValue.remove(position);
                tableInputView.setValue(tableInputValue);
                if (tableInputView.getUserInputListener() != null) {
                    tableInputView.getUserInputListener().onUserInput();
                }
            }
        });

        holder.setOnEditListener(new ItemViewHolder.OnEditListener() {

            @Override
            public void onEdit(SFormValue formValue, int position) {
                // Before editing, the current table value is passed to the SViewListener.
                notifyValueChanged(tableInputView.getValue());
                if (formValue != null) {
                    // The pushed form works on a copy with the same parent value, so the row stays
                    // unchanged while the form is open; the args tell the result handler which
                    // table and position the copy belongs to.
                    SFormValue clonedFormValue = formValue.clone(formValue.getControlId());
                    clonedFormValue.setParentValue(formValue.getParentValue());
                    Bundle args = new Bundle();
                    args.putString("table_id", tableInputView.getControlId());
                    args.putInt("position", position);
                    args.putString("parentControlId", tableInputView.getControlId());
                    NorranexApplication.getFormManager().pushFormForResult(clonedFormValue, NavigationAction.ENTER_TABLE_EDIT_FORM, args);
                }
            }

        });

        holder.setOnValueUpdatedListener(new ItemViewHolder.OnValueUpdatedListener() {

            @Override
            public void onValueUpdated() {
                // Any refresh inside a row passes the whole table value on to the SViewListener.
                notifyValueChanged(tableInputView.getValue());
            }
        });

        view = holder.getItemView();
        view.setTag(-2, holder);

        // Enabled state is applied on each getView, so setViewsAreEnabled affects only rows bound
        // after it is called.
        holder.setEnabled(isViewsAreEnabled());

        return view;
    }

    /**
     * Drops the listener and the view factory; after this, notifyValueChanged does nothing.
     */
    public void onDestroy() {
        sViewListener = null;
        viewFactory = null;
    }

    private void notifyValueChanged(STableInputValue value) {
        // Changes are forwarded only when a listener is set and it reports that it wants them.
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    /**
     * Returns <code>true</code> if all views are enabled otherwise <code>false</code>
     * .
     *
     * @return <code>true</code> if all views are enabled otherwise <code>false</code>
     */
    public boolean isViewsAreEnabled() {
        return viewsAreEnabled;
    }

    /**
     * Enable/disable views
     *
     * @param viewsAreEnabled
     */
    public void setViewsAreEnabled(boolean viewsAreEnabled) {
        // Only stores the flag; rows already on screen change when they are next bound.
        this.viewsAreEnabled = viewsAreEnabled;
    }

    /**
     * Remove table value by position
     *
     * @param position
     */
    private void remove(int position) {
        // Positions at or past the end of the list are ignored.
        if (values != null && position < values.size()) {
            this.values.remove(position);
        }
    }

    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    /**
     * Copies the given rows into the adapter's own list, so later changes to the caller's list are
     * not seen, then triggers a redraw.
     */
    public void setValues(List<SFormValue> values) {
        this.values.clear();
        this.values.addAll(values);
        notifyDataSetChanged();
    }

}
