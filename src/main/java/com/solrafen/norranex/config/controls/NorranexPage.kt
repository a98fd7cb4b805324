/*
 * Page holding a title, a list of controls and optional canvas settings; the two-argument
 * constructor leaves canvas null.
 */
package com.solrafen.norranex.config.controls

import com.solrafen.norranex.config.CanvasSettings

open class NorranexPage(
    var title: String? = null,
    var controls: List<Control> = mutableListOf(),
    var canvas: CanvasSettings? = null
) {

    constructor(title: String?, controls: List<Control>) : this(
        title,
        controls,
        null
    )

}
