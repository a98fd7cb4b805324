/*
 * A RecyclerView adapter that shows the items of a CheckableDataProvider as cell rows, plus one
 * trailing progress row while loading is on. Holders come from a CellViewHolderFactory. The
 * adapter installs a CellViewListener on each data holder that turns holder events into adapter
 * positions for its own Listener. Each bind gives a data row a fresh SFormValue wrapping its item,
 * then applies the shared cell state, the row's checked flag and the edit permissions. The setters
 * for state and permissions do not notify RecyclerView, so each row picks up the change at its
 * next bind.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.InvalidateListener;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

public class CellViewAdapterImpl extends RecyclerView.Adapter<CellViewHolder> implements CellViewAdapter {

    private final LayoutInflater inflater;
    private final CellViewHolderFactory viewHolderFactory;

    private final CheckableDataProvider<DatasourceItem> dataProvider;

    private Listener listener;
    private CellViewState cellViewState = CellViewState.NONE;

    private boolean loading = false;

    private InvalidateListener invalidateListener;

    /**
     * Time of the last accepted row click, used to throttle rapid repeat clicks; starts at zero.
     */
    private long mLastClickTime = 0;

    private EditPermissions editPermissions;

    public CellViewAdapterImpl(Context context,
                               CellViewHolderFactory viewHolderFactory,
                               CheckableDataProvider<DatasourceItem> dataProvider) {
        this.viewHolderFactory = viewHolderFactory;
        this.dataProvider = dataProvider;
        this.inflater = LayoutInflater.from(context);
    }

    private DatasourceItem getItem(int position) {
        return dataProvider.getItem(position);
    }

    /**
     * View type 2 inflates the progress row, and any other type inflates a data cell that is cast
     * to ItemCellView. That cast requires advanced_list_cell_view to have an ItemCellView at its
     * root.
     */
    @Override
    public CellViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // view type 2 is the progress row
        if (2 == viewType) {
            View progress = inflater.inflate(R.layout.advanced_list_progress_view, parent, false);
            return viewHolderFactory.createProgressHolder(progress);
        }
        ItemCellView cellView = (ItemCellView) inflater.inflate(R.layout.advanced_list_cell_view, parent, false);
        final CellViewHolder viewHolder = viewHolderFactory.createDataHolder(cellView);

        viewHolder.setListener(new CellViewHolder.CellViewListener() {
            @Override
            public void onClick(CellViewHolder holder) {
                // Clicks rejected by the throttle return before the timestamp is updated, so only
                // accepted clicks reset the interval.
                if (!Utils.canPerformSecondClick(mLastClickTime)) {
                    return;
                }
                mLastClickTime = System.currentTimeMillis();

                // The adapter position is read when the event fires, not captured at bind time.
                // RecyclerView.NO_POSITION means the row is being removed or its position is not
                // yet known, and the event is dropped.
                int position = viewHolder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            }

            @Override
            public void onDeleteClick(CellViewHolder holder) {
                int position = viewHolder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        listener.onItemDelete(position);
                    }
                }
            }

            @Override
            public void onEditClick(CellViewHolder holder) {
                int position = viewHolder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        listener.onItemEdit(viewHolder.getAdapterPosition());
                    }
                }
            }

            @Override
            public void onCheckChanged(CellViewHolder holder, boolean isChecked) {
                int position = viewHolder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        listener.onItemCheck(viewHolder.getAdapterPosition(), isChecked);
                    }
                }
            }

            @Override
            public void onSButtonClicked(CellViewHolder holder, SFormValue sFormValue, SView sView) {
                if (listener != null) {
                    listener.onSButtonClicked(viewHolder.getAdapterPosition(), sFormValue, sView);
                }
            }
        });
        return viewHolder;
    }

    /**
     * Progress rows get a null value and nothing else. Data rows get a form value whose id is the
     * position as a string, then the state and the checked flag from the provider, then
     * calculations keyed by that same string.
     */
    @Override
    public void onBindViewHolder(final CellViewHolder viewHolder, int position) {
        if (getItemViewType(position) != 1) {
            viewHolder.setValues(null, position);
            return;
        }
        DatasourceItem item = getItem(position);

        SFormValue formValue = new SFormValue(String.valueOf(position));
        formValue.setDatasourceItem(item);
        viewHolder.setValues(formValue, position);
        viewHolder.itemView.requestLayout();
        viewHolder.setState(cellViewState, dataProvider.isItemChecked(position), editPermissions);
        viewHolder.performCalculations(Integer.toString(position));
    }

    @Override
    public void onViewRecycled(CellViewHolder holder) {
    }

    /**
     * Every position at or past the data count is the progress row. Example: 5 items while loading
     * gives a count of 6, and position 5 returns 2.
     */
    @Override
    public int getItemViewType(int position) {
        // 2 = progress row, 1 = data row
        return position >= dataProvider.getCount() ? 2 : 1;
    }

    /**
     * The progress row is counted only while loading is true, so at most one extra row exists.
     */
    @Override
    public int getItemCount() {
        return dataProvider.getCount() + (loading ? 1 : 0);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setEditPermissions(EditPermissions editPermissions) {
        this.editPermissions = editPermissions;
    }

    public void setCellViewState(CellViewState cellViewState) {
        this.cellViewState = cellViewState;
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    public void showProgressView() {

        if (!loading) {
            loading = true;
            // The count already includes the new row, so its index is one less than the count.
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * Clearing the flag first makes getItemCount equal the data count, which is exactly the index
     * the progress row had. Example: 10 items make the count 11 while loading, and the removed row
     * is index 10.
     */
    public void removeProgressView() {

        if (loading) {
            loading = false;
            notifyItemRemoved(getItemCount());
        }
    }

}
