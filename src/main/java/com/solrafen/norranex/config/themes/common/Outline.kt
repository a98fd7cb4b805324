/*
 * Describes a border by style, normal, focused and required colors, and width.
 */
package com.solrafen.norranex.config.themes.common

data class Outline(
    val style: String? = null,
    val color: Color? = null,
    val focusedColor: Color? = null,
    val requiredColor: Color? = null,
    val width: Int = 0
   ) {
    companion object
}
