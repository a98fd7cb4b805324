/*
 * Sends each form change to every registered ContainerDataObserver, one after another in
 * registration order. It relies on the observer list and on the register and unregister methods of
 * android.database.Observable.
 */
package com.solrafen.norranex.ui.view.form;

import android.database.Observable;

import com.solrafen.norranex.values.SValue;

/**
 * Passes a form's value, enabled and visible changes on to the containers shown in it.
 */
public class ContainerDataObservable extends Observable<ContainerDataObserver> {

    public void notifyValueChanged(SValue value) {
        // Looping under the list's lock stops registerObserver and unregisterObserver, which take
        // the same lock, from changing the list while a notification runs.
        synchronized (mObservers) {
            for (ContainerDataObserver observer : mObservers) {
                observer.notifyValueChanged(value);
            }
        }
    }

    public void notifyEnableChanged(String controlId, boolean isEnabled) {
        synchronized (mObservers) {
            for (ContainerDataObserver observer : mObservers) {
                observer.notifyEnableChanged(controlId, isEnabled);
            }
        }
    }

    public void notifyVisibleChanged(String controlId, boolean visible) {
        synchronized (mObservers) {
            for (ContainerDataObserver observer : mObservers) {
                observer.notifyVisibleChanged(controlId, visible);
            }
        }
    }
}
