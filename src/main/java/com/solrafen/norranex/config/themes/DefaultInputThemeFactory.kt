/*
 * Builds the default input theme by filling a fresh InputTheme with colors read from Android color
 * resources and with fixed sizes. Required fields get their own border color, and corners and
 * padding use small constant values.
 */
package com.solrafen.norranex.config.themes

import android.content.res.Resources
import com.norranex.work_order_invoice.R
import com.solrafen.norranex.config.themes.common.Color
import com.solrafen.norranex.config.themes.common.CornerRadius
import com.solrafen.norranex.config.themes.common.Font
import com.solrafen.norranex.config.themes.common.Outline
import com.solrafen.norranex.config.themes.common.Padding

fun create(resources: Resources): InputTheme = InputTheme().apply {
    name = "defaultInputTheme"

    backgroundColor = Color(resources.getColor(R.color.normal_input_background_color))
    // The same border color is used for the normal and the focused state
    val borderColor = Color(resources.getColor(R.color.normal_input_border_color))
    outline = Outline(
        "border",
        borderColor,
        borderColor,
        Color(resources.getColor(R.color.required_input_border_color)),
        1
    )
    // Arguments go bottomLeft, topLeft, bottomRight, topRight, so every corner gets a radius of 3.
    cornerRadius = CornerRadius(3, 3, 3, 3)
    padding = Padding(3, 5, 3, 5)

    font = Font(
        Color(resources.getColor(R.color.normal_input_text_color)),
        13
    )
}
