/*
 * Both sides use Serializable, so the state can go into a Bundle or another saved stream.
 */
package com.solrafen.norranex.interfaces;

import java.io.Serializable;

/**
 * Something whose state can be saved and given back, e.g. across a recreate.
 */
public interface HasSerializableState {
    Serializable getState();

    void loadState(Serializable state);
}
