package com.solrafen.norranex

import com.solrafen.norranex.config.controls.Control
import com.solrafen.norranex.ui.view.SView
import com.solrafen.norranex.values.SValue

fun <T : Control> SView<out SValue>.getControlById(): T? {
        // Unchecked cast: a control of another type only fails where the caller uses it as T.
        // Returns null when there is no app module or config.
        return NorranexApplication.getInstance().appModule?.let { it.config?.getControlById(this@getControlById.getControlId()) } as T?
}
