/*
 * Shows the rows of a data source as calendar events, one month at a time, and reuses the shared
 * list presenter for loading, selection and deletion. Each select query is narrowed to the target
 * month: any parent conditions and a start/stop range are wrapped in bracketed AND groups, and the
 * page size is set to 500. A month change is ignored until the current load has delivered its
 * items, tracked by isLoaded, which loadMore clears and onItemsLoaded sets. Events added or edited
 * on the calendar become field-id/value maps keyed by the control's configured field ids. They are
 * written through the interactor on the io scheduler, and the result is handled on the main
 * thread.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.calendar.CalendarHelper;
import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.CalendarButton;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.AddDataQuery;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.database.query.UpdateDataQuery;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.norranex.ui.view.calendar.EventItemTransformer;
import com.solrafen.norranex.ui.view.calendar.SCalendarView;
import com.solrafen.norranex.utils.DateTimeUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarPresenter extends AdvancedListPresenterImpl {

    /**
     * Month whose events are queried. onMonthChanged changes it in place and createSelectQuery
     * reads it, so getTargetMonth returns the live object.
     */
    private Calendar targetMonth;

    /**
     * False while a page load is in flight; onMonthChanged uses it to drop month changes that
     * arrive before the previous load has finished.
     */
    private boolean isLoaded = false;

    /**
     * Month selected when the presenter was created; getOffsetOfMonths measures the distance from
     * it through numberOfMonthsOnOpen.
     */
    private Calendar calendarOnOpen;

    private int numberOfMonthsOnOpen;

    public CalendarPresenter(CalendarButton control,
                             DatasourceItem parentDatasourceItem,
                             DataSourceDataProvider dataProvider, DataLoader loader,
                             NewNorranexRequestor requestor,
                             DataSourceInteractor interactor, AdvancedControlView view) {
        super(control, parentDatasourceItem, dataProvider, loader, requestor, interactor, view);

        // Both calendars are built from the same millisecond value, so the opening month and the
        // first target month match and the offset starts at zero.
        final long selectedTimeCalendar = control.getSelectedTimeCalendar().getTimeInMillis();
        targetMonth = CalendarHelper.getCalendar(selectedTimeCalendar);
        this.calendarOnOpen = CalendarHelper.getCalendar(selectedTimeCalendar);
        numberOfMonthsOnOpen = getNumberOfMonths(this.calendarOnOpen);
    }

    @Override
    protected void loadMore(DisposableSingleObserver<List<DatasourceItem>> subscriber) {
        isLoaded = false;
        super.loadMore(subscriber);
    }

    @Override
    public void onItemsLoaded(List<DatasourceItem> newLoadedItems) {
        isLoaded = true;
        super.onItemsLoaded(newLoadedItems);
    }

    @Override
    public void selectAll(boolean checked) {
        super.selectAll(checked);
    }

    @Override
    public void clearSelection() {
        super.clearSelection();
    }

    /**
     * Resolves the event back to its row through EventItemTransformer, then flips that row's check
     * state in the shared check manager.
     */
    public void toggleSelect(EventItem eventItem) {
        DatasourceItem item = findItem(eventItem);
        CheckManager<DatasourceItem> checkManager = this.getCheckManager();
        checkManager.setItemChecked(item, !checkManager.isItemChecked(item));
    }

    /**
     * Linear scan that compares each row's primary key string with the event id written in
     * decimal. For example, id 42 matches key "42" but not "042". Only the first match is removed,
     * through the position-based deleteItem, and nothing happens when no row matches.
     */
    public void deleteItem(final EventItem eventItem) {
        final DataSourceDataProvider provider = this.getDataProvider();
        int size = provider.getCount();

        for (int i = 0; i < size; i++) {
            String primaryKey = provider.getItem(i).getPrimaryKey();
            if (primaryKey.equals(Long.toString(eventItem.getId()))) {
                deleteItem(i);
                break;
            }
        }
    }
    
    public void addItem(final EventItem eventItem) {
        final CalendarButton control = (CalendarButton) getControl();

        // Start and end times are converted from local time to UTC text in the "datetime" format
        // before they are stored.
        final String startDate = DateTimeUtils.formatLocalDateTimeToUTC("datetime", eventItem.getStartTime().getTime());

        final String stopDate = DateTimeUtils.formatLocalDateTimeToUTC("datetime", eventItem.getEndTime().getTime());

        Map<String, String> fieldIdAndValueMap = new HashMap<>();
        fieldIdAndValueMap.put(control.getEventTitleFieldId(), eventItem.getTitle());

        // The description field id is optional in the control; when it is null, no description is
        // sent.
        if(control.getEventDescFieldId() != null) {
            fieldIdAndValueMap.put(control.getEventDescFieldId(), eventItem.getDescription());
        }
        fieldIdAndValueMap.put(control.getEventStartFieldId(), startDate);
        fieldIdAndValueMap.put(control.getEventEndFieldId(), stopDate);
        AddDataQuery query = AddDataQuery.create(control.getDataSourceId(), fieldIdAndValueMap);

        // The insert runs on the io scheduler and its result arrives on the main thread, by which
        // time the view may have been detached, hence the null checks.
        dataSourceInteractor.addItem(query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (view == null) {
                        return;
                    }
                    if (!result.isSuccess()) {
                        view.showToast("Delete item failed");
                    } else {
                        // The primary key the server returns becomes the event's id, so later
                        // deleteItem lookups, which compare keys with the id, can find the new
                        // row.
                        eventItem.setId(Integer.parseInt(result.getNorranexPrimaryKey()));
                        onEventItemAdded(eventItem);
                    }
                }, throwable -> {
                    if (view != null) {
                        view.showToast("Add item failed");
                    }
                }
        );
    }

    /**
     * Tells the calendar view that an event was created or changed; getView must return an
     * SCalendarView or the cast fails.
     */
    private void onEventItemAdded(EventItem item) {
        ((SCalendarView)getView()).onItemCreatedUpdated(item);
    }

    public void updateItem(final EventItem eventItem) {
        final CalendarButton control = (CalendarButton) getControl();

        final String startDate = DateTimeUtils.formatLocalDateTimeToUTC("datetime", eventItem.getStartTime().getTime());

        final String stopDate = DateTimeUtils.formatLocalDateTimeToUTC("datetime", eventItem.getEndTime().getTime());

        Map<String, String> fieldIdAndValueMap = new HashMap<>();
        fieldIdAndValueMap.put(control.getEventTitleFieldId(), eventItem.getTitle());

        if(control.getEventDescFieldId() != null) {
            fieldIdAndValueMap.put(control.getEventDescFieldId(), eventItem.getDescription());
        }
        fieldIdAndValueMap.put(control.getEventStartFieldId(), startDate);
        fieldIdAndValueMap.put(control.getEventEndFieldId(), stopDate);

        // The event id, written as a string, selects the row to update.
        UpdateDataQuery query = UpdateDataQuery.create(control.getDataSourceId(), String.valueOf(eventItem.getId()), fieldIdAndValueMap);

        dataSourceInteractor.updateItem(query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (view == null) {
                        return;
                    }
                    if (!result.isSuccess()) {
                        view.showToast("Delete item failed");
                    } else {
                        // An update uses the same view callback as a new event.
                        onEventItemAdded(eventItem);
                    }
                }, throwable -> {
                    if (view != null) {
                        view.showToast("Add item failed");
                    }
                }
        );
    }


    private DatasourceItem findItem(EventItem item) {
        return EventItemTransformer.findItem(item, getDataProvider());
    }

    /**
     * Starts from the parent's query, appends the month range, and sets 500 rows per request.
     */
    @Override
    protected SelectDataQuery createSelectQuery() {
        SelectDataQuery searchQuery = super.createSelectQuery();
        addMonthSelectionClause(searchQuery, this.targetMonth, (CalendarButton) this.getControl());
        searchQuery.setPageSize(500);
        return searchQuery;
    }

    /**
     * With existing parent conditions P, the list ends up as [(, (, P, ), start, stop, )], so P is
     * nested as its own group inside the outer month group. Without them it is [(, start, stop,
     * )]. The list from getParentWhereItems is changed in place, so it must accept insertions.
     */
    private static void addMonthSelectionClause(SelectDataQuery searchQuery, Calendar selectedMonth, CalendarButton control) {
        List<WhereItem> whereItems = Arrays.asList(
                EventItemTransformer.getStartWhereItem(control, DateTimeUtils.getFirstSecondOfMonth(selectedMonth)),
                EventItemTransformer.getStopWhereItem(control, DateTimeUtils.getLastSecondOfMonth(selectedMonth)));
        List<WhereItem> parentWhereItems = searchQuery.getParentWhereItems();

        if (parentWhereItems != null && !parentWhereItems.isEmpty()) {

            parentWhereItems.add(0, SelectDataQuery.makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
            parentWhereItems.add(SelectDataQuery.makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));

        } else {
            parentWhereItems = new ArrayList<>();
        }

        parentWhereItems.add(0, SelectDataQuery.makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
        parentWhereItems.addAll(whereItems);
        parentWhereItems.add(SelectDataQuery.makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));

        searchQuery.setWhereItems(parentWhereItems);
    }

    /**
     * Returns true only when a reload was started. When the month or year differs from
     * targetMonth, the target moves to that month (zero-based, as in Calendar.MONTH) and loadData
     * queries again.
     */
    public boolean onMonthChanged(int month, int year, boolean isScrolled) {
        if (!isLoaded) return false;

        if ((targetMonth.get(Calendar.YEAR) != year)
                || (targetMonth.get(Calendar.MONTH) != month)) {
            targetMonth.set(Calendar.MONTH, month);
            targetMonth.set(Calendar.YEAR, year);
            // The day is set to 1 so the stored date is always the first of the new month.
            targetMonth.set(Calendar.DATE, 1);
            loadData();
            return true;
        }
        return false;
    }

    public Calendar getTargetMonth() {
        return targetMonth;
    }

    public Calendar getCalendarOnOpen() {
        return calendarOnOpen;
    }

    /**
     * Counts months from year 0 as year*12 plus the zero-based month; for example, March 2024
     * gives 2024*12+2 = 24290.
     */
    public static int getNumberOfMonths(Calendar date) {
        return date.get(Calendar.YEAR) * 12 + date.get(Calendar.MONTH);
    }

    /**
     * Signed month distance from the opening month. For example, opened in November 2023
     * (2023*12+10 = 24286) and now on February 2024 (24289), the offset is 3.
     */
    public int getOffsetOfMonths() {
        return getNumberOfMonths(targetMonth) - numberOfMonthsOnOpen;
    }
}
