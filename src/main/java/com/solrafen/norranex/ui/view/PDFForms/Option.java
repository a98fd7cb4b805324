/*
 * Holds one dropdown choice: a title, which toString returns for display, and a separate stored
 * value; the second constructor copies both strings.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import java.io.Serializable;

class Option implements Serializable {
    private static final long serialVersionUID = -3150921574013250042L;

    public String title;
    public String value;

    public Option(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public Option(Option option) {
        this.title = option.title;
        this.value = option.value;
    }

    public String toString() {
        return title;
    }
}
