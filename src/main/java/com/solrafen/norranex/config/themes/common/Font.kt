/*
 * Pairs an optional text color with a size that defaults to 0.
 */
package com.solrafen.norranex.config.themes.common

data class Font(
    val color: Color? = null,
    val size: Int = 0
)
