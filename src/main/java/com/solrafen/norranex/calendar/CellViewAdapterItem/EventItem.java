package com.solrafen.norranex.calendar.CellViewAdapterItem;

/**
 * An event of the calendar: title, description, start and end, and the primary key of its row
 * (-1 while it is not stored yet).
 */
public class EventItem extends AdapterItem {

    private String description;
    private long id = -1;
    private boolean selected = false;

    public EventItem(String title, String description, long startTimeMillis, long endTimeMillis) {
        super(title, startTimeMillis);
        this.description = description;
        setEndTime(endTimeMillis);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
