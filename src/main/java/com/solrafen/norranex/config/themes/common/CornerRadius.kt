/*
 * Stores one radius per corner; any corner left out defaults to 0.
 */
package com.solrafen.norranex.config.themes.common

data class CornerRadius(
    val bottomLeft: Int = 0,
    val topLeft: Int = 0,
    val bottomRight: Int = 0,
    val topRight: Int = 0
)
