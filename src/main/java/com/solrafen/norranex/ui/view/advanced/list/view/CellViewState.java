/*
 * An immutable set of four display flags for list cells: overlay, selection control, edit control
 * and delete control, in that constructor order. Six presets cover the usual combinations.
 * Equality compares all four flags, so any instance with matching flags counts as equal to a
 * preset.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

final class CellViewState {
    public static final CellViewState NONE = new CellViewState(false, false, false, false);
    public static final CellViewState EDIT_AND_DELETE = new CellViewState(true, false, true, true);
    public static final CellViewState EDIT = new CellViewState(true, false, true, false);
    public static final CellViewState DELETE = new CellViewState(true, false, false, true);
    public static final CellViewState SELECTION = new CellViewState(true, true, false, false);
    /**
     * Shows the selection control without the overlay.
     */
    public static final CellViewState TRANSPARENT_SELECTION = new CellViewState(false, true, false, false);

    private boolean showOverlay = false;
    private boolean showSelectionControl = false;
    private boolean showEditControl = false;
    private boolean showDeleteControl = false;

    /**
     * All flags stay false, so an instance built this way equals NONE.
     */
    public CellViewState() {}

    public CellViewState(boolean showOverlay, boolean showSelectionControl, boolean showEditControl, boolean showDeleteControl) {
        this.showOverlay = showOverlay;
        this.showSelectionControl = showSelectionControl;
        this.showEditControl = showEditControl;
        this.showDeleteControl = showDeleteControl;
    }

    public boolean isShowOverlay() {
        return showOverlay;
    }

    public boolean isShowSelectionControl() {
        return showSelectionControl;
    }

    public boolean isShowEditControl() {
        return showEditControl;
    }

    public boolean isShowDeleteControl() {
        return showDeleteControl;
    }

    /**
     * The instanceof test also returns false for null, before the identity shortcut is reached.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CellViewState)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        CellViewState s = (CellViewState) o;

        return showOverlay == s.showOverlay
                && showDeleteControl == s.showDeleteControl
                && showEditControl == s.showEditControl
                && showSelectionControl == s.showSelectionControl;
    }
}
