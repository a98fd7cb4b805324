package com.solrafen.norranex

import com.solrafen.norranex.config.controls.Control
import com.solrafen.norranex.ui.view.SView
import com.solrafen.norranex.values.SValue

fun getControlById(view: SView<out SValue>): Control? {
        // The caller casts the control to the type it expects.
        // Returns null when there is no app module or config.
        return NorranexApplication.getInstance().appModule?.let { it.config?.getControlById<Control>(view.getControlId()) }
}
