/*
 * Holds one named, mutable set of input styling. Every field defaults to null, so callers such as
 * the default factory can fill it in step by step.
 */
package com.solrafen.norranex.config.themes

import com.solrafen.norranex.config.themes.common.Color
import com.solrafen.norranex.config.themes.common.CornerRadius
import com.solrafen.norranex.config.themes.common.Font
import com.solrafen.norranex.config.themes.common.Outline
import com.solrafen.norranex.config.themes.common.Padding

data class InputTheme(
    var name: String? = null,

    var outline: Outline? = null,
    var backgroundColor: Color? = null,
    var cornerRadius: CornerRadius? = null,
    var padding: Padding? = null,
    var font: Font? = null
)
