/*
 * Holds the code content and an image URL for a QR code button as strings.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that shows a QR code with the given content and image.
 */
public class QRCodeButton extends NorranexButton {
    /**
     * Both start as "" after either constructor, so an unset value is empty rather than null.
     */
    private String qrCodeContent = "";
    private String qrCodeImageUrl = "";

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private QRCodeButton() {
    }

    public QRCodeButton(NorranexButton button) {
        super(button);
    }

    public void setQrCodeContent(String qrCodeContent) {
        this.qrCodeContent = qrCodeContent;
    }

    public void setQrCodeImageUrl(String qrCodeImageUrl) {
        this.qrCodeImageUrl = qrCodeImageUrl;
    }
}
