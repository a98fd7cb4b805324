/*
 * Holds the title, message and button captions of the submit confirmation dialog; any field
 * missing from the JSON stays null.
 */
package com.solrafen.norranex.config;

import java.io.Serializable;

/**
 * Texts of the dialog that asks to confirm a submit; read by Gson from "confirmSubmitPopup".
 */
public class SubmitConfirmationSettings implements Serializable {

    /**
     * Fixed, so a serialized copy still reads back after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    private String popupTitle;
    private String popupMessage;
    private String popupOKTitle;
    private String popupCancelTitle;

    public String getPopupTitle() {
        return popupTitle;
    }

    public String getPopupMessage() {
        return popupMessage;
    }

    public String getPopupOKTitle() {
        return popupOKTitle;
    }

    public String getPopupCancelTitle() {
        return popupCancelTitle;
    }
}
