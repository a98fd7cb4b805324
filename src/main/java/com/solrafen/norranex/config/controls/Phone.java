/*
 * Holds one number string, with a fixed serialVersionUID so that its Java-serialized form stays
 * readable across builds.
 */
package com.solrafen.norranex.config.controls;

import java.io.Serializable;

/**
 * A phone number of a business.
 */
public class Phone implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    public void setNumber(String number) {
        this.number = number;
    }
}
