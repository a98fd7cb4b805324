package com.solrafen.norranex.config.themes.common

/**
 * Argument order is top, right, bottom, left.
 */
data class Padding(
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
    val left: Int = 0
)
