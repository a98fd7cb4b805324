/*
 * Shows an Android calendar screen for a list control, with a month pager in the toolbar and
 * either an agenda view or a day view below it, both fed from the presenter's data provider.
 * Toolbar setup builds the pager and both views and wires their listeners; initAdapter later
 * attaches adapters and picks which view is visible, so it depends on the toolbar layout having
 * been built first. Taps, drags, page swipes and menu actions go to the presenter, which owns the
 * target month, month offset and item changes. Data callbacks (load, create/update, remove) redraw
 * the visible view and refresh the per-month event counts shown in the pager.
 */
package com.solrafen.norranex.ui.view.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.calendar.AddEventDialog;
import com.solrafen.norranex.calendar.AgendaAdapter;
import com.solrafen.norranex.calendar.CalendarEvents;
import com.solrafen.norranex.calendar.CalendarHelper;
import com.solrafen.norranex.calendar.CalendarListeners;
import com.solrafen.norranex.calendar.CellView;
import com.solrafen.norranex.calendar.CellViewAdapter;
import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.calendar.CellViewAdapterItem.NoEventItem;
import com.solrafen.norranex.calendar.DayAdapter;
import com.solrafen.norranex.calendar.DayView;
import com.solrafen.norranex.calendar.EventListAdapter;
import com.solrafen.norranex.calendar.EventTimeTitleHelper;
import com.solrafen.norranex.calendar.InfinitePagerAdapter;
import com.solrafen.norranex.calendar.MonthDayView;
import com.solrafen.norranex.calendar.SelectActionDialog;
import com.solrafen.norranex.config.controls.CalendarButton;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.view.WantToAppMenu;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CalendarPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class SCalendarView extends SAdvancedListView<SValue> implements
        CalendarListeners.OnDateSelectListener, CalendarListeners.OnMonthChangeListener, WantToAppMenu {

    /**
     * Holds whichever of agendaView or dayView is currently shown; setAgendaCellView and
     * setDayCellView swap it, and every refresh goes through it.
     */
    private CellViewAdapter cellViewAdapter;
    private CellView cellView;
    private CustomAgendaView agendaView;
    private DayView dayView;
    private CalendarViewPager viewPager;

    private EventListAdapter eventListAdapter;
    private AgendaAdapter agendaAdapter;
    private DayAdapter dayAdapter;

    private MonthPagerAdapter monthPagerAdapter;
    private AddEventDialog addEventDialog;
    private SelectActionDialog selectActionDialog;

    /**
     * Shared between the month pager adapter and this view; initCalendarLayout registers it on the
     * adapter and sets this class as its listener, so date taps in the pager reach onEvent(View,
     * Calendar).
     */
    final CalendarEvents.OnDateSelectEvent dateSelectEvt = new CalendarEvents.OnDateSelectEvent();
    /**
     * Two alternating background colors taken from the app theme in getToolbarLayout and later
     * handed to both views in initAdapter.
     */
    int[] colors;

    public SCalendarView(Context context) {
        super(context);
    }

    @Override
    public void onDataLoaded() {
        super.onDataLoaded();

        // The presenter's target month drives both the pager selection and which month's event
        // count is recalculated.
        Calendar calendar = getPresenter().getTargetMonth();
        final int month = calendar.get(Calendar.MONTH);
        final int year = calendar.get(Calendar.YEAR);

        cellView.notifyDataSetChanged();
        monthPagerAdapter.setSelectedCalendar(calendar);
        setEventsCount(year, month);
    }

    /**
     * Adds the calendar layout to the toolbar.
     *
     * @return custom view
     */
    @Override
    protected View getToolbarLayout(LayoutInflater inflater) {
        // Filled here rather than in the constructor because initAdapter reads it afterwards when
        // setting the colors on the agenda and day views.
        colors = new int[] {NorranexApplication.getAppTheme().getListBackgroundColor(),
                NorranexApplication.getAppTheme().getListAltBackgroundColor()};

        ViewGroup toolbar = (ViewGroup) super.getToolbarLayout(inflater);

        // Inflated with attachToRoot false and added explicitly, so the calendar layout becomes
        // the last child of the toolbar returned by the superclass.
        LinearLayout calendarLayout = (LinearLayout) inflater.inflate(R.layout.calendar_layout,
                toolbar, false);
        toolbar.addView(calendarLayout);

        initCalendarLayout(calendarLayout);

        return toolbar;
    }

    private void initCalendarLayout(LinearLayout calendarLayout) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        // The pager starts on the month of the control's selected time, not on today.
        final long selectedTime = getAdvancedControl().getSelectedTimeCalendar().getTimeInMillis();
        final Calendar currentCalendar = CalendarHelper.getCalendar(selectedTime);

        monthPagerAdapter = new MonthPagerAdapter(currentCalendar, dateFormat);
        monthPagerAdapter.setOnDateSelectEvent(dateSelectEvt);

        viewPager = (CalendarViewPager) calendarLayout.findViewById(R.id.viewPager);
        // The month adapter is wrapped in an infinite adapter, so page positions are counted from
        // the middle of the adapter's range rather than from zero.
        viewPager.setAdapter(new InfinitePagerAdapter(monthPagerAdapter));

        final CalendarListeners.OnItemClickListener onItemClickListener = createOnItemClickListener();
        final CalendarListeners.OnItemChangeListener onItemChangeListener = createOnItemChangeListener();

        agendaView = (CustomAgendaView) calendarLayout.findViewById(R.id.agenda_view);
        agendaView.setListener(new CustomAgendaView.OnDayChangeListener() {
            @Override
            public void onSelectedDayChange(Calendar selectedDay, boolean scroll) {
                // Only when the presenter reports a month change is the pager moved: the middle
                // page stands for the opening month, so adding the month offset selects the
                // matching page, for example a count of 1000 and an offset of 2 give page 502.
                if (onMonthChanged(selectedDay, scroll)) {
                    int newItem = viewPager.getAdapter().getCount() / 2 + getPresenter().getOffsetOfMonths();
                    viewPager.setCurrentItem(newItem);
                }
            }
        });
        agendaView.setEventClickListener(onItemClickListener);
        agendaView.setEventChangeListener(onItemChangeListener);

        dayView = (DayView) calendarLayout.findViewById(R.id.day_view);
        dayView.setEventClickListener(onItemClickListener);
        dayView.setEventChangeListener(onItemChangeListener);

        viewPager.setMonthChangeListener(this);
        dateSelectEvt.setOnDateSelectListener(this);
    }

    private void setViewType() {
        // view type 1 is the agenda view, 2 is the day view
        if (getAdvancedControl().getViewType() != 2) {
            setAgendaCellView();
        } else {
            setDayCellView(1);
        }
        // Runs after the branch above because cellView is only assigned inside setAgendaCellView
        // or setDayCellView.
        cellView.setSelectedDay(getAdvancedControl().getSelectedTimeCalendar().getTimeInMillis());
        monthPagerAdapter.setSelectedCalendar(getAdvancedControl().getSelectedTimeCalendar());
    }

    private CalendarListeners.OnItemClickListener createOnItemClickListener() {
        return new CalendarListeners.OnItemClickListener() {

            public void onEvent(View eventView, EventItem item) {
                final int mode = getToolbar().getMode();
                // toolbar modes 1, 4 and 3 select items instead of opening them
                final boolean selectableMode = mode == 1
                        || mode == 4
                        || mode == 3;
                // Outside the selecting modes a tap opens the detail view: the event id is turned
                // into a string and matched against each item's primary key, the first match is
                // shown, and nothing happens when no item matches.
                if (selectableMode == false) {
                    String primaryKey = String.valueOf(item.getId());

                    for (DatasourceItem di : getPresenter().getDataProvider().getItems()) {
                        if (di.getPrimaryKey().equals(primaryKey)) {
                            getDetailView().show(di, getAdvancedControl().getDetailViewControlId());
                            break;
                        }
                    }
                } else {
                    // Placeholder entries for empty slots cannot be selected, so only real events
                    // are toggled and then redrawn.
                    if (!(item instanceof NoEventItem)) {
                        getPresenter().toggleSelect(item);
                        cellView.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    private CalendarListeners.OnItemChangeListener createOnItemChangeListener() {
        return new CalendarListeners.OnItemChangeListener() {

            public void onEvent(View eventView, EventItem item) {
                // A change on an empty slot becomes a new, untitled event covering the same time
                // span, marked as unsaved with id -1; without add permission the change is
                // ignored.
                if (item instanceof NoEventItem) {
                    if (!getAdvancedControl().isUserHasAddPermission()) {
                        return;
                    }
                    item = new EventItem("", "",
                            item.getStartTimeInMillis(), item.getEndTimeInMillis());
                    item.setId(-1);
                }
                editEventItem(item);
            }
        };
    }

    private boolean onMonthChanged(Calendar calendar, boolean calledThroughScrolling) {
        final int month = calendar.get(Calendar.MONTH);
        final int year = calendar.get(Calendar.YEAR);

        // The result reports whether the presenter accepted the move to a new month; callers only
        // move the pager or selection when it is true.
        return getPresenter().onMonthChanged(month, year, calledThroughScrolling);
    }

    private void setEventsCount(int year, int month) {
        int eventsCount = eventListAdapter.getMonthEventsCount(year, month);
        // Calendar.MONTH is zero-based, so month comes in as 0 for January; the count is stored
        // against the first day of that month.
        monthPagerAdapter.setEventsCount(eventsCount, CalendarHelper.getCalendar(year, month, 1));
    }

    private void setDayCellView(int visibleDays) {
        // The view type is written back to the control as well, so a later setViewType call keeps
        // the day view.
        getAdvancedControl().setViewType(2);

        cellView = dayView;
        cellViewAdapter = dayAdapter;

        agendaView.setVisibility(View.GONE);
        dayView.setVisibility(View.VISIBLE);
        // setViewType always passes 1, so the day view shows a single day.
        dayView.setNumberOfVisibleDays(visibleDays);
        cellView.notifyDataSetChanged();
    }

    private void setAgendaCellView() {
        getAdvancedControl().setViewType(1);

        cellView = agendaView;
        cellViewAdapter = agendaAdapter;

        dayView.setVisibility(View.GONE);
        agendaView.setVisibility(View.VISIBLE);
        cellView.notifyDataSetChanged();
    }

    @Override
    public boolean isShowAdd() {
        return false;
    }

    @Override
    public boolean isShowEdit() {
        return false;
    }

    public void addEventItem() {
        EventItem newItem;
        if (getAdvancedControl().isCustomAddForm()) {
            getPresenter().addItem();
        } else {
            // Works on a new calendar built from the selected time, so the truncation below leaves
            // the control's selected time untouched.
            Calendar calendar = CalendarHelper.getCalendar(getAdvancedControl().getSelectedTimeCalendar().getTimeInMillis());
            // clear seconds
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // A new event lasts one hour from the selected minute, for example 10:15:42.300
            // becomes 10:15:00.000 to 11:15:00.000; id -1 marks it as not yet saved.
            newItem = new EventItem("", "", calendar.getTimeInMillis(),
                    calendar.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS);
            newItem.setId(-1);
            editEventItem(newItem);
        }
    }

    public void editEventItem(final EventItem eventItem) {
        // New items go to the custom add form when the control has one; existing items, and new
        // ones without a custom form, go through the action dialog.
        if (eventItem.getId() == -1 && getAdvancedControl().isCustomAddForm()) {
            getPresenter().addItem();
        } else {
            showSelectActionDialog(eventItem);
        }
    }

    private void showSelectActionDialog(final EventItem eventItem) {
        final SelectActionDialog selectActionDialog = getSelectActionDialog();
        // Delete is hidden for unsaved items, and edit is offered to new items even without update
        // permission since editing is how they get created.
        selectActionDialog.setDeleteVisible(eventItem.getId() != -1);
        selectActionDialog.setEditVisible(getAdvancedControl().isUserHasUpdatePermission()
                || eventItem.getId() == -1);

        final CalendarListeners.OnEditEventListener listener = new CalendarListeners.OnEditEventListener() {
            @Override
            public void onSave(String title, String description, long timeInMillisStart, long timeInMillisEnd) {
                eventItem.setTitle(title);
                eventItem.setDescription(description);
                eventItem.setStartTime(timeInMillisStart);
                eventItem.setEndTime(timeInMillisEnd);
                // The id decides between insert and update, so an unsaved item created with id -1
                // is added and every other item is updated in place.
                if (eventItem.getId() == -1) {
                    getPresenter().addItem(eventItem);
                } else {
                    getPresenter().updateItem(eventItem);
                }
            }

            @Override
            public void onCancel(String title, String description, long timeInMillisStart, long timeInMillisEnd) {
            }

            @Override
            public void onDelete() {
                getPresenter().deleteItem(eventItem);
            }
        };

        selectActionDialog.addSelectActionEvent(new CalendarListeners.OnActionSelectListener() {

            @Override
            public void onEditSelected() {

                // Existing items with a custom update form are opened by their position in the
                // data provider; otherwise the shared add/edit dialog is filled with the item's
                // current values.
                if (eventItem.getId() != -1 && getAdvancedControl().isCustomUpdateForm() ) {
                    int pos = EventItemTransformer.findPosition(eventItem, getPresenter().getDataProvider());
                    getPresenter().editItem(pos);
                } else {
                    final AddEventDialog addEventDialog = getAddEventDialog();
                    addEventDialog.setOnEditListener(listener);

                    addEventDialog.updateData(eventItem.getTitle(), eventItem.getDescription(),
                            eventItem.getStartTimeInMillis(), eventItem.getEndTimeInMillis(),
                            true);
                    addEventDialog.show();
                }
            }

            @Override
            public void onDeleteSelected() {
                // Deletion asks for confirmation first; only the positive button calls the
                // listener's onDelete.
                new AlertDialog.Builder(getContext())
                        .setMessage(Utils.getLocalString("deleteMultientryMessage", "Do you want to delete this record?"))
                        .setPositiveButton(Utils.getLocalString("yesButton","Yes"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                listener.onDelete();
                                dialog.cancel();
                            }
                        }).setNegativeButton(Utils.getLocalString("noButton","No"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
            }
        });
        selectActionDialog.show();
    }

    private AddEventDialog getAddEventDialog() {
        // Built once and reused for every later edit; each use sets a new edit listener and new
        // data before showing it.
        if (addEventDialog == null) {
            AddEventDialog.Builder builder = new AddEventDialog.Builder(getContext());
            builder
                    .setOkText(Utils.getLocalString("okButton", "Ok"))
                    .setCancelText(Utils.getLocalString("cancelButton", "Cancel"));
            addEventDialog = builder.create();
        }
        return addEventDialog;
    }

    private SelectActionDialog getSelectActionDialog() {
        // Created once, so the delete and edit availability is taken from the permissions at first
        // use; per-item visibility is set on each call in showSelectActionDialog.
        if (selectActionDialog == null) {
            SelectActionDialog.Builder builder = new SelectActionDialog.Builder(getContext());
            builder
                    .setEditText(Utils.getLocalString("editButton"))
                    .setDeleteText(Utils.getLocalString("deleteButton"))
                    .setDeleteAvailable(getAdvancedControl().isUserHasDeletePermission())
                    .setEditAvailable(getAdvancedControl().isUserHasUpdatePermission()
                            || getAdvancedControl().isUserHasAddPermission());
            selectActionDialog = builder.create();
        }
        return selectActionDialog;
    }


    /**
     * Refreshes the count of every month the event touches: the start is moved to the first of its
     * month and the loop steps a month at a time while still before the end, so 20 March to 2 May
     * refreshes March, April and May. The do-while always refreshes the start month, and an end at
     * exactly midnight on 1 May leaves May out.
     */
    private void updateEventsCount(EventItem item) {
        final Calendar start = item.getStartTime();
        final Calendar end = item.getEndTime();
        start.set(Calendar.DAY_OF_MONTH, 1);

        Calendar current = CalendarHelper.setStartOfDay(start);
        do {
            setEventsCount(current.get(Calendar.YEAR), current.get(Calendar.MONTH));
            current.add(Calendar.MONTH, 1);
        } while (current.before(end));
    }

    public List<CustomMenuItem> getCustomMenuItem() {
        List<CustomMenuItem> items = new ArrayList<>();
        // The add entry appears only with add permission and, when present, comes first in the
        // list.
        if (getAdvancedControl().isUserHasAddPermission()) {
            CustomMenuItem add = new CustomMenuItem();
            add.action = new Runnable() {
                @Override
                public void run() {
                    try {
                        addEventItem();
                    } catch (Exception e) {
                        Timber.e(e, "On add event menu");
                    }
                }
            };
            add.icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_plus, null);
            items.add(add);
        }

        CustomMenuItem switchView = new CustomMenuItem();
        switchView.action = new Runnable() {
            @Override
            public void run() {
                try {
                    // Toggles the stored view type between agenda (1) and day (2); setViewType
                    // then shows the matching view and reapplies the selected day.
                    if (getAdvancedControl().getViewType() == 1) {
                        getAdvancedControl().setViewType(2);
                    } else {
                        getAdvancedControl().setViewType(1);
                    }

                    setViewType();
                } catch (Exception e) {
                    // Failures in the menu action are logged rather than thrown.
                    Timber.e(e, "On add event menu");
                }
            }
        };
        switchView.icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_horiz_white_48dp, null);
        items.add(switchView);

        return items;
    }

    @Override
    protected CalendarPresenter getPresenter() {
        // The presenter and control are always cast to their calendar types; this view relies on
        // their month and permission methods.
        return ((CalendarPresenter) super.getPresenter());
    }

    @Override
    public CalendarButton getAdvancedControl() {
        return (CalendarButton) super.getAdvancedControl();
    }

    @Override
    public void onItemRemoved(int removedPosition) {
        // After a removal only the presenter's target month is recounted.
        cellView.notifyDataSetChanged();

        Calendar targetMonthDate = getPresenter().getTargetMonth();
        setEventsCount(targetMonthDate.get(Calendar.YEAR), targetMonthDate.get(Calendar.MONTH));
    }

    public void onItemCreatedUpdated(EventItem eventItem) {
        cellView.notifyDataSetChanged();
        // Creation or update recounts every month the event spans, since its dates may reach past
        // the visible month.
        updateEventsCount(eventItem);
    }

    @Override
    public void dataInvalidated() {
        super.dataInvalidated();
    }

    @Override
    public void initAdapter(CheckableDataProvider<DatasourceItem> datasourceItems,
            com.solrafen.norranex.ui.view.advanced.list.view.CellViewAdapter.EditPermissions permissions) {
        super.initAdapter(datasourceItems, permissions);

        // One event list adapter, built over the presenter's data provider, is shared by both the
        // agenda and day adapters, so both views show the same items.
        eventListAdapter = new DataSourceEventListAdapter(getPresenter().getDataProvider(),
                new EventItemTransformer(getAdvancedControl()));

        final EventTimeTitleHelper.Builder builder = new EventTimeTitleHelper.Builder()
                .setNoEvent(getAdvancedControl().getEmptyDataMessage());
        final EventTimeTitleHelper timeTitleHelper = builder.create();

        agendaAdapter = new AgendaAdapter(getContext(), timeTitleHelper);
        agendaAdapter.setEventListAdapter(eventListAdapter);
        agendaView.setAdapter(agendaAdapter);
        agendaView.setColors(colors);

        dayAdapter = new DayAdapter(getContext());
        dayAdapter.setEventListAdapter(eventListAdapter);
        dayView.setAdapter(dayAdapter);
        dayView.setColors(colors);

        viewPager.requestLayout();

        // Chooses the visible view now that both adapters exist; calling it earlier would redraw
        // views that have no adapter yet.
        setViewType();
    }

    @Override
    public void onEvent(int changedPage) {
        // The page number is a month offset from the month the screen opened with; swiping back to
        // the page already matching the presenter's offset is ignored.
        if (getPresenter().getOffsetOfMonths() == changedPage) {
            return;
        }

        // Adds the page offset to the opening month, for example opened in January with
        // changedPage 2 gives March; a negative offset moves back.
        Calendar calendar = CalendarHelper.getCalendar(getPresenter().getCalendarOnOpen().getTimeInMillis());
        calendar.add(Calendar.MONTH, changedPage);
        if (onMonthChanged(calendar, true)) {
            cellView.setSelectedDay(getPresenter().getTargetMonth().getTimeInMillis());
        }
    }

    @Override
    public void onEvent(View cellView, Calendar calendar) {
        // Tapping the day that is already selected does nothing.
        if (calendar.equals(monthPagerAdapter.getSelectedCalendar())) {
            return;
        }
        Calendar current = getAdvancedControl().getSelectedTimeCalendar();
        // The tapped view is cast to MonthDayView, so only day cells from the month pager can
        // arrive here; the parameter shadows the field, hence this.cellView below.
        int day = ((MonthDayView) cellView).getDayNumber();

        // Writes the tapped month into the calendar returned by getSelectedTimeCalendar and then
        // sets the day number from the tapped cell.
        current.setTimeInMillis(calendar.getTimeInMillis());
        current.set(Calendar.DAY_OF_MONTH, day);

        this.cellView.setSelectedDay(current.getTimeInMillis());
    }
}
