/*
 * Holds what a scanner detail view works with: the image URL and content of a scanned QR code,
 * plus the camera choice.
 */
package com.solrafen.norranex.config.controls;

public class ScannerDetailControl extends NorranexButton {

    private String qrCodeImageUrl;
    private String qrCodeContent;
    /**
     * Starts false, and both strings start null until their setters run.
     */
    private boolean useFrontCamera;

    public ScannerDetailControl(String id) {
        setControlId(id);
    }

    public ScannerDetailControl() {
    }

    public void setQrCodeImageUrl(String qrCodeImageUrl) {
        this.qrCodeImageUrl = qrCodeImageUrl;
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    public void setQrCodeContent(String qrCodeContent) {
        this.qrCodeContent = qrCodeContent;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public boolean isUseFrontCamera() {
        return this.useFrontCamera;
    }
}
