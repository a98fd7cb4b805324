/*
 * Adds a loading-in-progress flag to a two-state value. clone copies the inherited state and the
 * flag through copyTo, then sets the new control id.
 */
package com.solrafen.norranex.values;

public class SOfflineDataPreloadValue extends STwoStateValue {
    private static final long serialVersionUID = -5998007264497282090L;
    private boolean loadingInProgress;

    public SOfflineDataPreloadValue() {
    }

    public SOfflineDataPreloadValue(String controlId) {
        super(controlId);
    }

    /**
     * Not final, so subclasses can extend the copy. The flag is copied after the parent's fields.
     */
    protected void copyTo(SOfflineDataPreloadValue target) {
        super.copyTo(target);
        target.loadingInProgress = this.loadingInProgress;
    }

    @Override
    public SOfflineDataPreloadValue clone(String newControlId) {
        SOfflineDataPreloadValue clone = new SOfflineDataPreloadValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }

    public boolean isLoadingInProgress() {
        return loadingInProgress;
    }

    public void setLoadingInProgress(boolean loadingInProgress) {
        this.loadingInProgress = loadingInProgress;
    }
}
