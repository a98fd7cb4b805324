/*
 * Callback contract for receiving changed SValue objects, with a shared no-op Dummy instance that
 * ignores every value and returns false from wantReceive.
 */
package com.solrafen.norranex.interfaces;

import com.solrafen.norranex.values.SValue;

public interface SViewListener {

    Dummy DUMMY = new Dummy();

    void onValueChanged(SValue value);
    boolean wantReceive();

    class Dummy implements SViewListener {

        @Override
        public void onValueChanged(SValue value) {

        }

        @Override
        public boolean wantReceive() {
            return false;
        }
    }

}
