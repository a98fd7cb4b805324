/*
 * Holds the settings of a QR-code scanner button as plain flags: show a scan button, load a code
 * list, hide actions, and use the front camera.
 */
package com.solrafen.norranex.config.controls;

public class QRScannerButton extends NorranexButton {

    private boolean showScanButton;
    private boolean loadQRCodeList;
    private boolean notShowActions;
    /**
     * Defaults to false until setUseFrontCamera changes it.
     */
    private boolean useFrontCamera = false;

    public QRScannerButton() {
    }

    /**
     * Sets only the control id, so every flag keeps its default.
     */
    public QRScannerButton(String id) {
        setControlId(id);
    }

    public void setShowScanButton(boolean value) {
        this.showScanButton = value;
    }

    public boolean getShowScanButton() {
        return showScanButton;
    }

    public void setLoadQRCodeList(boolean value) {
        this.loadQRCodeList = value;
    }

    public boolean getLoadQRCodeLeft() {
        return loadQRCodeList;
    }

    public void setNotShowActions(boolean value) {
        this.notShowActions = value;
    }

    public boolean getNotShowActions() {
        return notShowActions;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public boolean isUseFrontCamera() {
        return this.useFrontCamera;
    }

}
