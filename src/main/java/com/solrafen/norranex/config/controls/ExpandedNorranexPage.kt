/*
 * Page that adds icon, background color, showing formula and page id to NorranexPage's title,
 * controls and canvas; the added fields are @Transient, so transient-honoring serializers skip
 * them.
 */
package com.solrafen.norranex.config.controls

import com.solrafen.norranex.config.CanvasSettings
import com.solrafen.norranex.config.themes.common.Color

class ExpandedNorranexPage(
    @Transient var icon: String? = null,
    @Transient var backgroundColor: Color? = null,
    @Transient var showingFormula: Formula? = null,
    @Transient var pageId: String? = null,
    title: String? = null,
    controls: List<Control> = mutableListOf(),
    canvas: CanvasSettings? = null
) : NorranexPage(title, controls, canvas)
